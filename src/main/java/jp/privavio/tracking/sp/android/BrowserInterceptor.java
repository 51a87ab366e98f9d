package jp.privavio.tracking.sp.android;

import android.content.Context;

/**
 * ブラウザ起動カスタマイズインターフェース
 *
 */
public interface BrowserInterceptor {

	/**
	 * ブラウザ起動処理の差し替え用です。
	 * @param context コンテキスト
	 */
	public void startActivity(Context context);
}
