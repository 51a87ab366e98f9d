package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.util.Log;

import jp.privavio.tracking.sp.android.code.MetaData;

/**
 * ログ出力です。メタデータ GMO_MARS_LOG が true の場合のみ出力します。
 */
public final class Logger {

	private static boolean output = false;

	private Logger() {

	}

	/**
	 * メタデータからログ出力の有無を設定します。
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void setup(Context context) {
		output = Boolean.parseBoolean(MetaDataProxy.getString(context, MetaData.Log));
	}

	public static void debug(String tag, String msg) {
		if (output) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void info(String tag, String msg) {
		if (output) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void warn(String tag, String msg) {
		if (output) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void error(String tag, String msg, Throwable t) {
		if (output) {
			Log.e(tag, String.valueOf(msg), t);
		}
	}
}
