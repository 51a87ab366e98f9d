package com.norratro.utils.android;

import android.content.Context;

/**
 * 暗号化しないSharedPreferencesの読み書き.
 */
public class PreferenceUtil {

	/**
	 * @return 値 (無ければ"")
	 */
	public static String getString(Context context, String key, String prefName) {
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void saveString(Context context, String key, String value, String prefName) {
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
