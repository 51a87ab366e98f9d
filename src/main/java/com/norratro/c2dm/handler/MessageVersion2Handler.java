/*
 * Handles version "2" push payloads: accepts intents with the required extras and a numeric id,
 * then posts a notification whose tap broadcasts to NotificationBroadcastReceiver. It chooses
 * sound or vibration by render flag, a five-second marker file, uptime and notification volume. It
 * also rebroadcasts the extras, records a tracking event, and for id 0 may start C2DMScreenService
 * when the screen is reported off.
 */
package com.norratro.c2dm.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.norratro.c2dm.C2DMScreenService;
import com.norratro.c2dm.NotificationBroadcastReceiver;
import com.norratro.service.PushIntents;
import com.norratro.service.ServiceConstants;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.NotificationBuilder;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;

import java.io.File;

public class MessageVersion2Handler extends ChainedIntentHandler {

	public MessageVersion2Handler(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected boolean accepts(Intent intent) {
		// Required extras are v, m, b and id, plus at least one of u or g.
		boolean result = false;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// need key
			if (extras.containsKey("v")
					&& extras.containsKey("m")
					&& extras.containsKey("b")
					&& extras.containsKey("id")
					&& (extras.containsKey("u") || extras.containsKey("g"))
				) {
				// version check
				String ver = extras.getString("v");
				// Any version other than "2" is rejected, leaving the intent for the next handler
				// in the chain.
				if (!ver.equals("2")) {
					RuntimeLog.d("isPossible: version error");
					return result;
				}

				// message id check
				try {
					// The id must parse as an int: "12" is accepted, "abc" is rejected.
					Integer.parseInt(extras.getString("id"));
					result = true;
				} catch (Exception e) {
					RuntimeLog.d("isPossible: number error");
				}
			} else {
				RuntimeLog.d("isPossible: required key error");
			}
		}
		return result;
	}

	@Override
	protected void execute(Intent intent) {
		RuntimeLog.d("C2DMMessegeVersion_2 execute: " + intent);
		Bundle extras = intent.getExtras();
		String message = extras.getString("m");
		String backpram = extras.getString("b");
		String to_user = null;
		if (extras.containsKey("u")) {
			to_user = extras.getString("u");
		}
		String to_game = null;
		if (extras.containsKey("g")) {
			to_game = extras.getString("g");
		}
		// The id is the notification id, so a later push with the same id replaces the earlier
		// notification.
		int id = 0;     // push message id as notification id
		try {
			id = Integer.parseInt(extras.getString("id"));
		} catch (Exception e) {
		}
		String render_flag = "0";
		if (extras.containsKey("r")) {
			render_flag = extras.getString("r");
		}

		// This catch swallows every failure silently, so a broken payload can end with no
		// notification and no log.
		try {
			Context context = this.context.getApplicationContext();
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Request code of the pending intent
			int rc = id+0;
			// Intent to Broadcast
			Intent intent_broad = new Intent(context, NotificationBroadcastReceiver.class);
			intent_broad.putExtra("b", backpram);
			if (to_user != null) {
				intent_broad.putExtra("u", to_user);
			}
			if (to_game != null) {
				intent_broad.putExtra("g", to_game);
			}
			intent_broad.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// When notified
			long when = System.currentTimeMillis();
			// The screen-service intent built below carries this key, letting a re-dispatched
			// message keep its original time.
			if (extras.containsKey("receive_time")) {
				//真実のtickとする場合
				RuntimeLog.d("set when:"+when);
				when = extras.getLong("receive_time");			
			}
			// The PendingIntent uses the same request code as the notification id.
			// FLAG_CANCEL_CURRENT replaces any earlier one with that code, so a tap delivers this
			// message's extras.
			Notification notificaton = NotificationBuilder.build(context, rc,
					message, when, 
					PendingIntent.getBroadcast(
							context, 
							rc, 
							intent_broad, 
							PendingIntent.FLAG_CANCEL_CURRENT));
			AudioManager audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int cr_val = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			long boottime = SystemClock.elapsedRealtime();
			RuntimeLog.d("boottime:"+boottime);
			// With screen_on, any notification with this id is cancelled and then reposted below
			// with the builder's defaults untouched.
			if (extras.containsKey("screen_on")) {
				nm.cancel(id);
			} else if (render_flag.compareTo("1") == 0) {
				// Render flag "1" strips sound and vibration from the defaults.
				notificaton.defaults = notificaton.defaults & ~Notification.DEFAULT_SOUND;
				notificaton.defaults = notificaton.defaults & ~Notification.DEFAULT_VIBRATE;
			} else {
				boolean issound = true;
				try {
					File file;
					long lastPushTime = 0;
					long nowTime = 0;
					// The marker file's modification time records the last push allowed to make
					// noise.
					file = new File(ServiceConstants.storageDir + "last_modified_push_time");
					if (file != null && file.isFile()) {
						// ファイルがある場合
						lastPushTime = file.lastModified();
						nowTime = System.currentTimeMillis();
						RuntimeLog.d("nowTime:"+nowTime+" lastPushTime:"+lastPushTime);
						// Example: now 100000 and last 97000 is within 5000 ms, so it stays silent
						// and the file is not touched. Last 94000 recreates the file and allows
						// sound. A quiet push therefore never extends the window.
						if (nowTime - 5000 < lastPushTime && nowTime > lastPushTime) {
							// 5秒以内の連続したpushでは音を鳴らさない
							issound = false;
						} else {
							file.delete();
							file.createNewFile();
						}
					} else {
						// ファイルがない場合
						file.createNewFile();
					}
				} catch(Exception e) {
					RuntimeLog.e("isSound error", e);
				}
				// 起動から10分経過後のみ音またはバイブを鳴らす
				if(boottime > 600000 && issound == true) {
					// Sound is used when notification volume is above zero; otherwise vibration is
					// used.
					if (cr_val > 0) {
						notificaton.defaults = notificaton.defaults | Notification.DEFAULT_SOUND;
					} else {
						notificaton.defaults = notificaton.defaults | Notification.DEFAULT_VIBRATE;
					}
				}
			}
			nm.notify(id, notificaton);

			// Event Track
			if (!extras.containsKey("screen_on")) {
				// The full original extras are rebroadcast under the action from PushIntents
				// before tracking.
				Intent sendIntent = new Intent(PushIntents.getPushIntentAction());
				sendIntent.putExtras(intent.getExtras());
				RuntimeLog.d("broadcast intent:" + sendIntent);
                context.sendBroadcast(sendIntent);
				TrackingUtil.lock(MessageVersion2Handler.this.getClass().getSimpleName());
				TrackingUtil.setContext(context);
				TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
				try {
				    // When both g and u are present, only the game event is tracked.
				    if (to_game != null) {
						TrackingUtil.trackEvent("gcm_game_notify", to_game);
				    } else if (to_user != null) {
						TrackingUtil.trackEvent("gcm_users_notify");
				    }
					TrackingUtil.unlock(MessageVersion2Handler.this.getClass().getSimpleName());
				} catch (Exception e) {
					RuntimeLog.e("tracking error", e);
				}
			}

			// 画面オフ時はC2DMScreenServiceを起動する
			if (id == 0 && !extras.containsKey("screen_on")) {
				// screen_status defaults to true, so a missing extra never starts the screen
				// service. The copy keeps all extras and adds the current time as receive_time.
				boolean scStatus = intent.getBooleanExtra("screen_status", true);
				RuntimeLog.d("screen status:"+scStatus);
				
				if (!scStatus) {
					Intent oneTimeService = new Intent(intent);
					oneTimeService.setClassName(context, C2DMScreenService.class.getName());
					oneTimeService.putExtra("receive_time", System.currentTimeMillis());
					context.startService(oneTimeService);
				}
			}
		} catch (Exception e) {
		}
	}

}
