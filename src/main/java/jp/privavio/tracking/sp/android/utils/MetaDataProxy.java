package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.MetaData;

/**
 * メタデータと保存データへのアクセスです。
 */
public final class MetaDataProxy {

	private MetaDataProxy() {

	}

	/**
	 * SDKの保存データを取得します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return SharedPreferences
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE);
	}

	/**
	 * メタデータを取得します。実行時に設定された値があればそちらを優先します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            メタデータ
	 * @return 設定値 設定がない場合はnull
	 */
	public static String getString(Context context, MetaData key) {

		SharedPreferences sp = getPreferences(context);
		if (sp.contains(key.getText())) {
			return sp.getString(key.getText(), null);
		}

		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.containsKey(key.getText())) {
				// 数値・真偽値として保存されている場合があるため文字列に変換
				return String.valueOf(info.metaData.get(key.getText()));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(Service.name.getText(), "メタデータの取得に失敗しました", e);
		}

		return null;
	}

	/**
	 * メタデータを実行時に設定します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            メタデータ
	 * @param value
	 *            設定値 nullの場合はマニフェストの値に戻す
	 */
	public static void putString(Context context, MetaData key, String value) {
		getPreferences(context).edit().putString(key.getText(), value).commit();
	}

	/**
	 * メタデータを実行時に設定します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            メタデータ
	 * @param value
	 *            設定値
	 */
	public static void putBoolean(Context context, MetaData key, boolean value) {
		putString(context, key, String.valueOf(value));
	}
}
