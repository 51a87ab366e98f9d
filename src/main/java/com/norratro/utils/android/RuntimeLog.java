package com.norratro.utils.android;

import android.content.Intent;
import android.util.Log;

/**
 * 
 * ロガー クラス<br>
 * 
 */
public final class RuntimeLog {
	// 定数定義
	public static final String DBG_TAG = "VIVIDRuntime";

	/**
	 * スタブ関数:無処置
	 * 
	 * @param aMessage
	 *            表示メッセージ
	 */
	@Deprecated
	public static final void e(Object aTarget, String aMessage) {
	}

	/**
	 * 文字列のフォーマットとログレベルの詳細設定.
	 * 
	 * @param aMessage
	 *            元となる文字列メッセージ.
	 * 
	 * @return フォーマットされた文字列.
	 */
	private static final String getString(String aMessage) {
		// Frame 0 is this method and frame 1 the public logging method, so frame 2 is its caller.
		// This must be called directly from those methods, or the wrong location is printed.
		final StackTraceElement st = new Throwable().getStackTrace()[2];
		final StringBuffer b = new StringBuffer(256);
		b.append("["); //$NON-NLS-1$
		// 常にクラス単位のログのみを表示します。
		final String s1 = st.getClassName();
		// Keeps only the simple name, so com.example.Foo becomes Foo, while a nested class keeps
		// its Outer$Inner form.
		int last = s1.lastIndexOf('.');
		if (last != -1) {
			b.append(s1.substring(++last));
		}
		else {
			b.append(s1);
		}

		if (st.getFileName() != null) {
			b.append(":") //$NON-NLS-1$
					.append(st.getFileName());
		}
		// A value of -1 means no line information, so the suffix is left out. A full prefix reads
		// like [Foo:Foo.java:42].
		if (st.getLineNumber() != -1) {
			b.append(":") //$NON-NLS-1$
					.append(st.getLineNumber());
		}
		b.append("] ") //$NON-NLS-1$
				.append(aMessage);
		return b.toString();
	}

	/**
	 * スタブ関数:無処置
	 * 
	 * @param aMessage
	 *            表示メッセージ
	 */
	public static void D(String aMessage) {
	}

	/**
	 * デバッグログの出力
	 * @param aMessage
	 *            ログとして出力する文字列.
	 */
	public static void d(String aMessage) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(DBG_TAG, getString(aMessage));
		}
	}

	/**
	 * デバッグログの出力 (dの別名)
	 * @param aMessage
	 *            ログとして出力する文字列.
	 */
	public static void debug(String aMessage) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(DBG_TAG, getString(aMessage));
		}
	}

	/**
	 * スタブ関数:無処置
	 * @param aMessage
	 *            表示メッセージ
	 * @param aThrowable
	 *            例外情報
	 */
	public static void D(String aMessage, Throwable aThrowable) {
	}

	/**
	 * デバッグログの出力
	 * 
	 * @param aMessage
	 *            ログとして出力する文字列.
	 * @param aThrowable
	 *            ログとして出力する例外オブジェクト.
	 */
	public static void d(String aMessage, Throwable aThrowable) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(DBG_TAG, getString(aMessage), aThrowable);
		}
	}

	/**
	 * スタブ関数:無処置
	 * 
	 * @param aMessage
	 *            表示メッセージ
	 */
	public static void E(String aMessage) {
	}

	/**
	 * エラーログの出力
	 * 
	 * @param aMessage
	 *            ログとして出力する文字列.
	 */
	public static void e(String aMessage) {
		if (isLoggable(Log.ERROR)) {
			Log.e(DBG_TAG, getString(aMessage));
		}
	}

	/**
	 * スタブ関数:無処置
	 * @param aMessage
	 *            表示メッセージ
	 * @param aThrowable
	 *            例外情報
	 */
	public static void E(String aMessage, Throwable aThrowable) {
	}

	/**
	 * エラーログの出力
	 * @param aMessage
	 *            ログとして出力する文字列.
	 * @param aThrowable
	 *            ログとして出力する例外オブジェクト.
	 */
	public static void e(String aMessage, Throwable aThrowable) {
		if (isLoggable(Log.ERROR)) {
			Log.e(DBG_TAG, getString(aMessage), aThrowable);
		}
	}

	/**
	 * スタブ関数:無処置
	 * @param aThrowable
	 *            例外情報
	 */
	public static void E(Throwable aThrowable) {
	}

	/**
	 * エラーログの出力
	 * @param aThrowable
	 *            ログとして出力する例外オブジェクト.
	 */
	public static void e(Throwable aThrowable) {
		if (isLoggable(Log.ERROR)) {
			// The message is empty and no caller location is added.
			Log.e(DBG_TAG, "", aThrowable);
		}
	}

	/**
	 * スタブ関数:無処置
	 * 
	 * @param aMessage
	 *            表示メッセージ
	 */
	public static void I(String aMessage) {
	}

	/**
	 * インフォログの出力
	 * 
	 * @param aMessage
	 *            ログとして出力する文字列.
	 */
	public static void i(String aMessage) {
		if (isLoggable(Log.INFO)) {
			Log.i(DBG_TAG, getString(aMessage));
		}
	}

	/**
	 * スタブ関数:無処置
	 * 
	 * @param aMessage
	 *            表示メッセージ
	 */
	public static void W(String aMessage) {
	}

	/**
	 * 制約ログの出力
	 * @param aMessage
	 *            ログとして出力する文字列.
	 */
	public static void w(String aMessage) {
		if (isLoggable(Log.WARN)) {
			Log.w(DBG_TAG, getString(aMessage));
		}
	}

	/**
	 * スタブ関数:無処置
	 * 
	 * @param aMessage
	 *            表示メッセージ
	 */
	public static void V(String aMessage) {
	}

	/**
	 * 冗長ログの出力
	 * 
	 * @param aMessage
	 *            ログとして出力する文字列.
	 */
	public static void v(String aMessage) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(DBG_TAG, getString(aMessage));
		}
	}

	@Deprecated
	public static final void d(Object aTarget, String aMessage) {
	}

	public static void dIntent(Intent aIntent) {
	}

	/**
	 * ログレベルの確認
	 * @param aLevel
	 *            ログレベル
	 */
	private final static boolean isLoggable(int aLevel) {
		// Android's Log.isLoggable defaults a tag to INFO, so d, debug and v print nothing unless
		// the tag's level is lowered through a system property.
		return Log.isLoggable(DBG_TAG, aLevel);
	}

}
