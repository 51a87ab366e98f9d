package com.norratro.utils.service;

import android.content.Context;
import android.provider.Settings;

import com.norratro.service.PackageResource;
import com.norratro.utils.android.PreferenceStore;

/**
 * ユーザー情報(lsik, email, member_code)の読み出し.
 * UserPrefStoreが書いた値を、引数のディレクトリによらず同じ保存先から読む.
 */
public class QueryParams {
	/** 保存先 (PreferenceStoreの "ggee_user") */
	static final String STORE = "user";

	public QueryParams(String dir) {
	}

	protected Context getContext() {
		return PackageResource.getInstance().getApplicationContext();
	}

	/**
	 * 値を取得する.
	 * @return 値 (無ければ"")
	 */
	public String getParam(String key, String encKey) {
		return PreferenceStore.getEncryptedValue(getContext(), key, encKey, STORE);
	}

	/**
	 * 端末ごとの暗号キー(16byte).
	 */
	public String getDeviceId() {
		String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id + "0000000000000000").substring(0, 16);
	}
}
