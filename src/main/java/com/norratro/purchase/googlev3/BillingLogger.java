package com.norratro.purchase.googlev3;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 課金処理(Google Play / Amazon / MyCard)のログ出力
 */
public final class BillingLogger {

	private static final String TAG = "GgeeBilling";

	/** デバッグ時のログファイル(デバッグログが有効な場合のみ) */
	private static File logFile = null;

	private BillingLogger() {
	}

	/**
	 * デバッグログが有効な場合、ログをアプリのファイル領域にも書き出します。
	 */
	public static void initLogFile(Context context) {
		if (logFile == null && Log.isLoggable(TAG, Log.DEBUG)) {
			logFile = new File(context.getFilesDir(), "ggee_billing.log");
		}
	}

	/**
	 * 冗長ログ。メッセージと引数を続けて出力します。
	 */
	public static void verbose(String message, Object... args) {
		write(Log.VERBOSE, message, args);
	}

	/**
	 * 冗長ログが有効な場合のみ出力します。
	 */
	public static void verboseIfVerboseEnabled(String message) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			write(Log.VERBOSE, message);
		}
	}

	/**
	 * デバッグログが有効な場合のみ出力します。
	 */
	public static void verboseIfDebugEnabled(String message) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			write(Log.DEBUG, message);
		}
	}

	public static void debug(String message, Object... args) {
		write(Log.DEBUG, message, args);
	}

	public static void warn(String message, Object... args) {
		write(Log.WARN, message, args);
	}

	/**
	 * エラーログ。最後の引数が例外の場合はスタックトレースも出力します。
	 */
	public static void error(String message, Object... args) {
		write(Log.ERROR, message, args);
	}

	private static void write(int priority, String message, Object... args) {
		StringBuilder text = new StringBuilder(String.valueOf(message));
		for (Object arg : args) {
			text.append(' ').append(String.valueOf(arg));
		}
		if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
			text.append('\n').append(Log.getStackTraceString((Throwable) args[args.length - 1]));
		}
		Log.println(priority, TAG, text.toString());
		File file = logFile;
		if (file != null) {
			try {
				FileWriter out = new FileWriter(file, true);
				out.write(System.currentTimeMillis() + " " + text + "\n");
				out.close();
			} catch (IOException e) {
				// ログファイルに書けない場合はlogcatのみ
			}
		}
	}
}
