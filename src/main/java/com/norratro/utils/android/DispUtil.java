package com.norratro.utils.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * ゲーム画面を画面サイズに合わせる設定.
 */
public class DispUtil {
	private static final String PREF_NAME = "ggee_disp";
	private static final String KEY_FIT = "disp_fit";

	/**
	 * @return 画面サイズに合わせる設定を選べる(大画面の)端末ならtrue
	 */
	public static boolean isAppDispFit(Resources resources) {
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean getUserSetting(Context context) {
		return "1".equals(PreferenceUtil.getString(context, KEY_FIT, PREF_NAME));
	}

	public static void setUserSetting(Context context, boolean fit) {
		PreferenceUtil.saveString(context, KEY_FIT, fit ? "1" : "0", PREF_NAME);
	}
}
