/*
 * Keeps the service in the foreground with a notification, steered by the action of each intent it
 * receives. onCreate looks up startForeground and stopForeground by reflection; if either is
 * missing, it falls back to setForeground and posts or cancels the notification itself through
 * NotificationManager. handleIntent is reached from onStart, onStartCommand and onBind: the
 * FOREGROUND action builds a notification and enters the foreground, and the BACKGROUND action
 * leaves it. onDestroy also leaves the foreground. The reflective argument arrays are fields that
 * are refilled just before each call.
 */
package com.norratro.utils.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ForegroundService extends Service {
	// Method objects used to invoke the foreground APIs via reflection
	private Method setForegroundMethod;
	/**
	 * Null when onCreate could not resolve both newer methods; the compat methods then take the
	 * setForeground branch.
	 */
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	// Actual arguments passed to the foreground APIs
	private Object[] setForegroundArgs = new Object[1];
	/**
	 * Reused argument buffers whose lengths match the parameter type arrays at the end of the
	 * class.
	 */
	private Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];
	// notification manager used to emulate 'startForeground'
	private NotificationManager notificationManager;

	/*
	 * Invokes the given foreground method with the given arguments.
	 */
	void invokeForegroundMethod(Method method, Object[] args) {
		try {
			// Reflection wraps an exception thrown by the target in InvocationTargetException.
			// That and an access failure are only logged, so the caller carries on as though the
			// call had worked.
			method.invoke(this, args);
		}
		catch (InvocationTargetException e) {
			RuntimeLog.d("Unable to invoke method:" + e);
		}
		catch (IllegalAccessException e) {
			RuntimeLog.d("Unable to invoke method:" + e);
		}
	}

	/*
	 * Uses startForeground when available, otherwise setForeground and a notification.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (startForegroundMethod != null) {
			startForegroundArgs[0] = Integer.valueOf(id);
			startForegroundArgs[1] = notification;
			invokeForegroundMethod(startForegroundMethod, startForegroundArgs);
		}
		else {
			// Fall back on the old API.
			setForegroundArgs[0] = Boolean.TRUE;
			// setForeground takes no notification, so the notification is posted directly on the
			// next line.
			invokeForegroundMethod(setForegroundMethod, setForegroundArgs);
			notificationManager.notify(id, notification);
		}
	}

	/*
	 * Uses stopForeground when available, otherwise cancels the notification and calls setForeground.
	 */
	void stopForegroundCompat(int id) {
		if (stopForegroundMethod != null) {
			// True asks stopForeground to remove the notification as well, matching the cancel in
			// the fallback branch.
			stopForegroundArgs[0] = Boolean.TRUE;
			try {
				stopForegroundMethod.invoke(this, stopForegroundArgs);
			}
			catch (InvocationTargetException e) {
				RuntimeLog.d("Unable to invoke stopForeground:" + e);
			}
			catch (IllegalAccessException e) {
				RuntimeLog.d("Unable to invoke stopForeground:" + e);
			}
		}
		else {
			// Fall back on the old API.
			notificationManager.cancel(id);
			setForegroundArgs[0] = Boolean.FALSE;
			invokeForegroundMethod(setForegroundMethod, setForegroundArgs);
		}
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// If either lookup fails, the catch nulls both, so start and stop always use the same
			// API.
			startForegroundMethod = getClass().getMethod("startForeground", startForegroundArgTypes);
			stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundArgTypes);
			// Returning here leaves setForegroundMethod null, which is fine because it is only
			// used when the newer methods are null.
			return;
		}
		catch (NoSuchMethodException e) {
			// Running on an older platform.
			startForegroundMethod = stopForegroundMethod = null;
		}
		try {
			setForegroundMethod = getClass().getMethod("setForeground", setForegroundArgTypes);
		}
		catch (NoSuchMethodException e) {
			// Without either API the service cannot enter the foreground, so creation fails.
			throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		}
	}

	@Override
	public void onDestroy() {
		stopForegroundCompat(GgeeSdk.getInstance().getResourceId("R.string.ggee_application_name"));
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may pass a null intent when it restarts a sticky service. START_STICKY asks
		// for the service to be recreated after it is killed.
		if (intent != null) {
			handleIntent(intent);
		}
		return START_STICKY;
	}

	void handleIntent(Intent intent) {
		if ("com.norratro.FOREGROUND".equals(intent.getAction())) {
			String title = intent.getStringExtra("title");
			// An empty or missing title falls back to the appid extra.
			if (title == null || title.length() == 0) {
				title = intent.getStringExtra("appid");
			}
			String className = intent.getStringExtra("class_name");
			int icon = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_statusbar_icon");
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, title, when);
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			// Without class_name the launch intent carries only ACTION_MAIN and no component.
			if (className != null) {
				mainIntent.setClassName(this, className);
			}
			if (!ServiceManager.isTicketType(getApplicationContext())) {
				mainIntent.putExtra("appid", intent.getStringExtra("appid"));
				RuntimeLog.d("handleCommand appid:" + intent.getStringExtra("appid"));
			}
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
			// extras just set take effect.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// A message extra selects NotificationBuilder's layout. Otherwise the service name is
			// used as the content title and the title as the content text.
			if (intent.hasExtra("message")) {
				notification = NotificationBuilder.buildNotification(getApplicationContext(), intent.getStringExtra("message"), System.currentTimeMillis(), contentIntent);
			}
			else {
				CharSequence appName = getText(GgeeSdk.getInstance().getResourceId("R.string.ggee_service_name"));
				notification = new Notification.Builder(this).setSmallIcon(icon).setTicker(title).setWhen(when)
						.setContentTitle(appName).setContentText(title).setContentIntent(contentIntent).build();
			}
			// The service-name string resource id doubles as the notification id; BACKGROUND stops
			// with that same id.
			startForegroundCompat(GgeeSdk.getInstance().getResourceId("R.string.ggee_service_name"), notification);
		}
		else if ("com.norratro.BACKGROUND".equals(intent.getAction())) {
			stopForegroundCompat(GgeeSdk.getInstance().getResourceId("R.string.ggee_service_name"));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind request is handled like a start command, and returning null offers no binding
		// interface.
		handleIntent(intent);
		return null;
	}

	// Those are the arguments' type of the replacement methods.
	private static final Class<?>[] setForegroundArgTypes = {
		boolean.class
	};
	private static final Class<?>[] startForegroundArgTypes = {
		int.class,
		Notification.class
	};
	private static final Class<?>[] stopForegroundArgTypes = {
		boolean.class
	};

}
