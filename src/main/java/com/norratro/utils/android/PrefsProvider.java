package com.norratro.utils.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PreferenceStoreが書き込みを写し、読めないときに参照する保存先.
 */
class PrefsProvider {

	static SharedPreferences getSharedPreferences(String name, int mode, Context context) {
		return context.getSharedPreferences(name, mode);
	}
}
