package com.norratro.utils.android;

import android.content.Context;

/**
 * 端末情報(GLのベンダー、レンダラー等)の保存.
 */
public class DeviceInfoUtil {
	private static final String PREF_NAME = "ggee_device_info";

	public static void set(Context context, String key, String value) {
		PreferenceUtil.saveString(context, key, value, PREF_NAME);
	}

	/**
	 * @return 値 (無ければ"")
	 */
	public static String get(Context context, String key) {
		return PreferenceUtil.getString(context, key, PREF_NAME);
	}
}
