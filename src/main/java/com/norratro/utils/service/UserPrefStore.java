package com.norratro.utils.service;

import com.norratro.utils.android.PreferenceStore;

/**
 * ユーザー情報の保存. QueryParamsと同じ保存先に書く.
 */
public class UserPrefStore extends QueryParams {

	public UserPrefStore(String path) {
		super(path);
	}

	public void put(String key, String value, String encKey) {
		PreferenceStore.putEncryptedValue(getContext(), key, encKey, value, STORE);
	}

	public String getDefaultKey() {
		return getDeviceId();
	}
}
