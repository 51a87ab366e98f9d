/*
 * Static helpers that start push registration and unregistration through service intents. They
 * also keep the registration id, a status string, a retry flag and the app's version code in one
 * named preference store. getRetryStatus reports "true" whenever the stored version code differs
 * from the installed package's. After an app update, a retry is therefore forced until clearRetry,
 * or saveRetry with an empty string, records the current version.
 */
package com.norratro.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PreferenceUtil;
import com.norratro.utils.service.ServiceQuery;

public class C2dmRegistration {

    final static String PREF_NAME = "lkjvaserma3chav3";
    static final String KEY_REGISTRATION_DM = "registration_dm";
    static final String KEY_GCM_STATUS = "gcm_status";
    private static final String KEY_GCM_RETRY = "gcm_retry";
    private static final String KEY_GCM_VERSION_CODE = "gcm_version_code";

    /**
     * The sender id comes from ServiceManager only when ServiceQuery.isOriginalMarket() is true;
     * otherwise the fixed literal below is used.
     */
    public static String getSenderId(Context context) {
    	if (ServiceQuery.isOriginalMarket()) {
    		//オリジナルマーケットの場合
    		return ServiceManager.getInstance().getC2dmSenderId();
    	} else {
    		return "721647131477";
    	}
    }

    public static void register(Context context, String senderId) {
        // The "app" extra is a broadcast PendingIntent with request code 0 wrapping an empty
        // Intent. startService only hands off the request, so nothing here waits for or stores the
        // resulting registration id.
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // Identify your app
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        // Register for DM
        registrationIntent.putExtra("sender", senderId);
        context.startService(registrationIntent);
    }

    public static void unregister(Context context) {
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        // Identify your app
        unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(unregIntent);
    }

    public static String getRegistrationId(Context context) {
        return PreferenceUtil.getString(context, KEY_REGISTRATION_DM, PREF_NAME);
    }

    public static void clearRegistrationId(Context context) {
        // Clearing overwrites the id with an empty string rather than removing the key.
        PreferenceUtil.saveString(context, KEY_REGISTRATION_DM, "", PREF_NAME);
    }

    public static void saveRegistrationId(Context context, String registrationId) {
        PreferenceUtil.saveString(context, KEY_REGISTRATION_DM, registrationId, PREF_NAME);
    }

    public static String getGcmStatus(Context context) {
        return PreferenceUtil.getString(context, KEY_GCM_STATUS, PREF_NAME);
    }

    public static void saveGcmStatus(Context context, String status) {
        PreferenceUtil.saveString(context, KEY_GCM_STATUS, status, PREF_NAME);
    }

    public static String getRetryStatus(Context context) {
        String str_retry = PreferenceUtil.getString(context, KEY_GCM_RETRY, PREF_NAME);
        // v stays 0 when no version code is stored. The comparison below then differs from any
        // nonzero installed versionCode and forces "true".
        int v = 0;
        String tmp_vc = PreferenceUtil.getString(context, KEY_GCM_VERSION_CODE, PREF_NAME);
        try {
            if(tmp_vc != null && tmp_vc.length() != 0) {
                v = Integer.parseInt(tmp_vc);
            }
            // Example: stored "12" and installed versionCode 13 gives "true"; stored "13" returns
            // the saved retry value. If parsing or the package lookup throws, the catch keeps the
            // saved value unchanged.
            if(v != (context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).versionCode) {
                str_retry = "true";
            }
        } catch (Exception e) {
        }
        return str_retry;
    }

    public static void clearRetry(Context context) {
        PreferenceUtil.saveString(context, KEY_GCM_RETRY, "", PREF_NAME);
        // Recording the current version code keeps the next getRetryStatus from forcing "true"
        // again.
        C2dmRegistration.saveVersionCode(context);
    }

    public static void saveRetry(Context context, String status) {
        PreferenceUtil.saveString(context, KEY_GCM_RETRY, status, PREF_NAME);
        // Only an empty status records the version code. A non-empty or null status leaves the old
        // version code, so a mismatch can still force a retry.
        if(status != null) {
            if (status.length() == 0) {
                C2dmRegistration.saveVersionCode(context);
            }
        }
    }

    /**
     * Any failure is swallowed and leaves the previously stored version code in place.
     */
    private static void saveVersionCode(Context context) {
        try{
            // バージョンコード保存
            String tmp_vc = Integer.toString((context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).versionCode);
            PreferenceUtil.saveString(context, KEY_GCM_VERSION_CODE, tmp_vc, PREF_NAME);
        } catch (Exception e) {
        }
    }
}
