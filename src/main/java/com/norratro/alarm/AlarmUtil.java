/*
 * Schedules, cancels and re-arms AlarmManager broadcasts to AlarmReceiver, and keeps a persisted
 * record of each alarm so it can be rebuilt later. Public entry points map caller IDs into one ID
 * space: banner alarms use appId*10000+ID and ordinary ones ID+30000. All of them then go through
 * setAlarmImpl or removeAlarmImpl. Unless the service ID is 6 or 12, those two also maintain
 * entries in the "alarm" PreferenceStore: a comma-terminated ID list and, per ID, a serialized
 * key:value parameter string. resetAlarm reads both back to re-register future alarms, and
 * BootReceiver is one caller of it.
 */
package com.norratro.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norratro.service.ServiceConstants;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AlarmUtil {

	//////////////////////////////
	// action name
	//////////////////////////////
	private static final String[] ACTION_NAME = {
		"intent.action.notification",	// アクション：通知
		"intent.action.dialog",			// アクション：ダイアログ
	};

	// 設定保存用のキー
	private static final String ALARM_SHARE_NAME  = "alarm";
	private static final String ALARM_KEY         = "xxxxxxxxxxxxxxxx";
	private static final String ALARM_LIST_KEY    = "alarm_list";
	/**
	 * Joined with the alarm ID to give one stored parameter entry per alarm, e.g.
	 * alarm_params_30005.
	 */
	private static final String ALARM_PARAMS_KEY  = "alarm_params_";

	/**
	 * Alarm BANNER登録
	 */
	public static void setAlarmBanner(Context context, long time, int nID, final String appId, String text, String title, String banner) {
		RuntimeLog.d("setAlarmBanner time: " + time + " id: " + nID);
		RuntimeLog.d("title:" + title + " msg:" + text + " banner:" + banner);

		// 正しい設定でない場合は何もしない
		if (!AssetPathResolver.isComponentValid(context, "com.norratro.alarm.AlarmReceiver")) {
			RuntimeLog.d("set alarm: receiver class error");
			return;
		}

		// アプリIDからアラームIDを算出する
		int nAlarmID = Integer.parseInt(appId) * 10000 + nID;
		// Worked example: appId "12" and nID 3 give 12*10000+3 = 120003. A non-numeric appId makes
		// parseInt throw NumberFormatException, which is not caught here and reaches the caller.
		// The file written here is named after the alarm ID and is created before the alarm is
		// scheduled.
		setGlobalAlarmId(String.valueOf(nAlarmID));
		setAlarmImpl(context, time, nAlarmID,
				AlarmConstans.ACTION_TYPE_NOTIFICATIN, AlarmConstans.LAUNCH_TYPE_GAME, text, appId, title, banner);
	}

	/**
	 * Alarm登録
	 */
	public static void setAlarm(Context context, long time, int nID, int nActionType, int nLaunchType, String text) {
		// Uses the app ID currently held by ServiceManager.
		setAlarm(context, time, nID, nActionType, nLaunchType, text, ServiceManager.getInstance().getAppId());
	}

	/**
	 * アラーム登録
	 */
	public static void setAlarm(Context context, long time, int nID, int nActionType, int nLaunchType, String text, String appId) {
		RuntimeLog.d("setAlarm time: " + time + " id: " + nID);
		RuntimeLog.d("          now: " + System.currentTimeMillis());

		// 通常のタイマーIDの場合指定のID + 30000をシステムタイマーに設定。
		nID += 30000;
		// With the offset, ID 5 is scheduled as 30005; removeAlarm adds the same 30000, so both
		// calls address one alarm, and resetAlarm re-arms only IDs of 30000 or more. Title and
		// banner are passed as null, so neither is attached.
		setAlarmImpl(context, time, nID, nActionType, nLaunchType, text, appId, null, null);
	}

	/**
	 * アラーム登録
	 */
	private static void setAlarmImpl(Context context, long time, int nID, int nActionType, int nLaunchType,
			String text, String appId, String title, String banner) {

		try {
			// インテントの設定
			Context _context = context.getApplicationContext();
			AlarmManager alerm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AlarmReceiver.class);
			// The action becomes part of the intent identity, which removeAlarmImpl has to
			// reproduce in order to cancel the alarm.
			intent.setAction(ACTION_NAME[nActionType]);
			intent.putExtra("msg", text);
			// The ID is sent as an extra and is also the PendingIntent request code; with
			// FLAG_CANCEL_CURRENT, a later call with the same ID and action replaces the earlier
			// broadcast instead of adding a second one.
			intent.putExtra("id", nID);
			intent.putExtra("atype", nActionType);
			intent.putExtra("ltype", nLaunchType);
			intent.putExtra("appid", appId);
			// Title and banner are attached only as a pair; if either is null, neither is sent.
			if (title != null && banner != null) {
				intent.putExtra("title", title);
				intent.putExtra("banner", banner);
			}

			// インテントをPendingIntentに設定
			alerm.set(AlarmManager.RTC_WAKEUP,
					time,
					PendingIntent.getBroadcast(_context, nID, intent, PendingIntent.FLAG_CANCEL_CURRENT));

			// サービスID 6, 12 の場合は処理を実行しない
			if (ServiceManager.getInstance().getServiceId() != 6 &&
					ServiceManager.getInstance().getServiceId() != 12) {

				// アラームパラメータ設定
				HashMap<String, String> map = new HashMap<String, String>();
				// The stored map holds the intent extras plus the action string and trigger time,
				// which resetAlarm and removeAlarmImpl read back.
				map.put("action", ACTION_NAME[nActionType]);
				map.put("time", String.valueOf(time));
				map.put("msg", text);
				map.put("atype", String.valueOf(nActionType));
				map.put("ltype", String.valueOf(nLaunchType));
				map.put("appid", appId);
				if (title != null && banner != null) {
					map.put("title", title);
					map.put("banner", banner);
				}

				// アラームリストに設定
				setAlarmList(context, nID);
				// The ID enters the list at most once, and the old parameter entry is blanked
				// before the new one is written, so rescheduling an existing ID overwrites its
				// data.
				clearAlarmParams(context, nID);
				setAlarmParams(context, nID, map);
			}
		} catch (Exception e) {
			// Any failure, including in the scheduling call, is only logged; the caller gets no
			// signal.
			RuntimeLog.e("setAlarmImpl error", e);
		}
	}

	/**
	 * Banner Alarm削除
	 */
	public static void removeAlarmBanner(Context context, String appid, int postIndex) {
		RuntimeLog.d("removeAlarmBanner appid:appid id: " + postIndex);

		// アプリIDからアラームIDを算出する
		int nID = Integer.parseInt(appid) * 10000 + postIndex;
		// Uses the same appId*10000+index formula as setAlarmBanner, so the same pair addresses
		// the same alarm.
		removeAlarmImpl(context, nID);
	}

	/**
	 * Alarm削除
	 */
	public static void removeAlarm(Context context, int nID) {
		RuntimeLog.d("removeAlarm id: " + nID);

		// 通常のタイマーIDの場合指定のID + 30000をシステムタイマーに設定
		nID += 30000;

		removeAlarmImpl(context, nID);
	}

	/**
	 * アラーム解除
	 */
	private static void removeAlarmImpl(Context context, int nID) {

		Context _context = context.getApplicationContext();
		try {

			AlarmManager alerm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AlarmReceiver.class);
			Map<String, String> map = new HashMap<String, String>();
			// Reads back the action stored by setAlarmImpl so the rebuilt intent carries the same
			// action as the scheduled one; when no action is stored, the notification action is
			// assumed.
			map = getAlarmParams(context, nID);
			String action = map.get("action");
			if (action == null) {
				intent.setAction(ACTION_NAME[0]);
			} else {
				intent.setAction(action);
			}
			// The rebuilt broadcast uses the same request code and action as the scheduled one,
			// which is what AlarmManager matches on; the extras are not rebuilt.
			alerm.cancel(PendingIntent.getBroadcast(_context, nID, intent, PendingIntent.FLAG_CANCEL_CURRENT));

			// サービスID 6, 12 の場合は処理を実行しない
			if (ServiceManager.getInstance().getServiceId() != 6 &&
					ServiceManager.getInstance().getServiceId() != 12) {

				// アラームリストから除去
				clearAlarmList(context, nID);
				// For service IDs 6 and 12 nothing was stored, so only the system alarm is
				// cancelled.
				clearAlarmParams(context, nID);
			}

		} catch (Exception e) {

			RuntimeLog.e("removeAlarmImpl error", e);
		}
	}

	/**
	 * Alarm再設定
	 */
	public static void resetAlarm(Context context) {
		RuntimeLog.d("resetAlarm");
		// The list is rebuilt from scratch: each stored ID is read back, and only future alarms
		// with IDs of 30000 or more are re-registered and appended to sList.
		String sList = getAlarmList(context);
		String[] splList = sList.split(",");
		sList = "";

		for (String s : splList) {
			if (s.length() > 0){
				Map<String, String> map = new HashMap<String, String>();
				int nID = 0;
				try {
					nID = Integer.parseInt(s);
					map = getAlarmParams(context, nID);
					// A missing or non-numeric time makes parseLong throw; the catch below logs
					// the error and leaves the ID out of the rebuilt list. Alarms whose time has
					// already passed also drop out.
					long t = Long.parseLong(map.get("time"));
					long wk = System.currentTimeMillis();

					// 過去時間の場合処理を行わない
					if (t < wk) continue;

					// IDs below 30000 are cancelled rather than re-armed, e.g. 20005 is removed
					// while 30005 is scheduled again at its stored time.
					if (nID < 30000) {
						removeAlarmImpl(context, nID);
					} else {
						String text = map.get("msg");
						int nActionType = Integer.parseInt(map.get("atype"));
						int nLaunchType = Integer.parseInt(map.get("ltype"));
						String appId = map.get("appid");
						// Title and banner come back null when they were not stored, which
						// setAlarmImpl treats as absent.
						setAlarmImpl(context, t, nID, nActionType, nLaunchType, text, appId, map.get("title"), map.get("banner"));
						sList += nID + ",";
						RuntimeLog.d("resetAlarm id: " + nID + " time: " + t + " msg: " + text + " atype: " + nActionType + " ltype: " + nLaunchType + " appid: " + appId);
					}
				} catch (Exception e) {
					RuntimeLog.d("resetAlarm error id: " + nID + " params: " + map + " e: " + e);
				}
			}
		}
		// Overwrites whatever setAlarmImpl and removeAlarmImpl wrote to the list during the loop,
		// leaving only the re-armed IDs.
		clearAlarmList(context);
		setAlarmList(context, sList);
	}

	/**
	 * アラームデータの取得
	 */
	static HashMap<String, String> getAlarmParams(Context context, int nId) {
		HashMap<String, String> map = new HashMap<String, String>();
		String _key = ALARM_PARAMS_KEY + nId;
		String params = PreferenceStore.getValue(context, _key, ALARM_KEY, ALARM_SHARE_NAME);
		RuntimeLog.d("getAlarmParams id: " + nId + " data: " + params);
		// Parses the format written by setAlarmParams. Example: "msg:a,b,time:900," splits into
		// "msg:a", "b" and "time:900", because split drops the trailing empty piece. "b" has no
		// letters-only key before a colon, so it is rejoined onto msg, giving msg=a,b and
		// time=900.
		String mapKeyValues[] = params.split(",");
		String lastKey = null;
		for (String s : mapKeyValues){
			String keyValue[] = s.split(":", 2);
			if (keyValue.length == 2 && keyValue[0].matches("[A-Za-z_]+")){
				lastKey = keyValue[0];
				map.put(lastKey, keyValue[1]);
			} else if (lastKey != null) {
				// 値に含まれていたカンマを復元
				map.put(lastKey, map.get(lastKey) + "," + s);
			}
		}

		// A blank stored string yields an empty map, so callers get null for every key.
		return map;
	}

	/**
	 * アラームデータクリア
	 */
	static void clearAlarmParams(Context context, int nId) {
		String _key = ALARM_PARAMS_KEY + nId;
		// Blanks the entry rather than deleting it; getAlarmParams then returns an empty map for
		// this ID.
		PreferenceStore.putValue(context, _key, "", ALARM_KEY, ALARM_SHARE_NAME);
		RuntimeLog.d("clearAlarmParams id: " + nId);
	}

	/**
	 * アラームデータの設定
	 */
	static void setAlarmParams(Context context, int nId, HashMap<String, String> params) {
		try {
			// キー・バリューを連結文字列に変更
			Iterator<String> iterator = params.keySet().iterator();
			String paramStr = "";
			while(iterator.hasNext()) {
				String key = iterator.next();
				String value = params.get(key);
				// Every pair, the last one included, ends with a comma, in HashMap iteration
				// order; a null value is written as the text null.
				paramStr +=  key + ":" + value + ",";
			}
			String _key = ALARM_PARAMS_KEY + nId;
			PreferenceStore.putValue(context, _key, paramStr, ALARM_KEY, ALARM_SHARE_NAME);
		} catch (Exception e) {
			RuntimeLog.d("setAlarmParams error: " + e);
		}
	}

	/**
	 * アラームリストの取得
	 */
	static String getAlarmList(Context context) {
		String list = PreferenceStore.getValue(context, ALARM_LIST_KEY, ALARM_KEY, ALARM_SHARE_NAME);
		RuntimeLog.d("getAlarmList list: " + list);
		return list;
	}

	/**
	 * アラームリストオールクリア
	 */
	static void clearAlarmList(Context context) {
		PreferenceStore.putValue(context, ALARM_LIST_KEY, "", ALARM_KEY, ALARM_SHARE_NAME);
		RuntimeLog.d("clearAlarmList");
	}

	/**
	 * 指定IDをアラームリストから除去
	 */
	static void clearAlarmList(Context context, int nId) {
		String sList = getAlarmList(context);
		String[] splList = sList.split(",");
		sList = "";
		for (String s : splList) {
			// Drops only exact matches, so removing 30005 from "30005,130005," leaves "130005,".
			if (s.length() > 0 && !s.equals(Integer.toString(nId))) {
				sList += s + ",";
			}
		}
		PreferenceStore.putValue(context, ALARM_LIST_KEY, sList, ALARM_KEY, ALARM_SHARE_NAME);
		RuntimeLog.d("clearAlarmList id: " + nId + " list: " + sList);
	}

	/**
	 * アラームIDを保存
	 */
	static void setAlarmList(Context context, int nId) {

		// An ID already in the list is left as it is, which keeps each ID in the list at most
		// once.
		if (hasAlarmListId(context, nId)) {

			RuntimeLog.d("clearAlarmList overwrite id: " + nId);

		} else {

			// アラームリストにIDを追加
			String list = getAlarmList(context);
			// A null list is treated as empty before the ID and its trailing comma are appended.
			list = list != null ? list : "";
			list += nId + ",";
			PreferenceStore.putValue(context, ALARM_LIST_KEY, list, ALARM_KEY, ALARM_SHARE_NAME);
			RuntimeLog.d("setAlarmList id: " + nId + " list: " + list);
		}
	}

	/**
	 * アラームリストの設定
	 */
	static void setAlarmList(Context context, String list) {
		PreferenceStore.putValue(context, ALARM_LIST_KEY, list, ALARM_KEY, ALARM_SHARE_NAME);
		RuntimeLog.d("setAlarmList list: " + list);
	}

	/**
	 * アラームリスト内のIDチェック
	 */
	static boolean hasAlarmListId(Context context, int nId) {

		// マッチングチェック
		String list = getAlarmList(context);
		String[] splList = list.split(",");
		for (String s : splList) {
			// Compares whole entries, not substrings, so 3000 does not match 30005.
			if (s.length() > 0 && s.equals(Integer.toString(nId))) {
				return true;
			}
		}

		return false;
	}

	// ファイル名がアラームIDなのでアラームIDを入力
	static void setGlobalAlarmId(String fileName) {

		try {

			// Files live in banner_alarm/ under ServiceConstants.storageDir, which is created if
			// missing.
			String fileDir = ServiceConstants.storageDir + "banner_alarm/";
			File dirFile = new File(fileDir);
			if (dirFile.isDirectory() == false) {
				dirFile.mkdirs();
			}

			File file = new File(dirFile, fileName);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			// Writes ServiceManager's current app ID as UTF-8, replacing any earlier content of
			// the file.
			fileOutputStream.write(ServiceManager.getInstance().getAppId().getBytes("UTF-8"));
			fileOutputStream.close();

		} catch (Exception e) {

			RuntimeLog.e("setGlobalAlarmId error", e);
		}
	}

	/*
	 * アラームIDをファイル名として保存されたAppIdを取得する
	 */
	static String getGlobalAlarmId(String fileName) {

		String ret = null;

		try {

			String fileDir = ServiceConstants.storageDir + "banner_alarm/";
			File dirFile = new File(fileDir);
			File file = new File(dirFile, fileName);
			BufferedReader bufferedReader = null;

			try {

				// Reads the file one character at a time with the platform default charset and
				// returns its whole content.
				bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				StringBuffer buffer = new StringBuffer();
				int data;

				while ((data = bufferedReader.read()) != -1) {

					buffer.append((char)data);
				}
				ret = buffer.toString();

			} finally {

				bufferedReader.close();
			}

		} catch (Exception e) {

			RuntimeLog.e("setGlobalAlarmId error", e);
			// Any failure, including a missing file, results in null.
			ret = null;
		}

		return ret;
	}
}
