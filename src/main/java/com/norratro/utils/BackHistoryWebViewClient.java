package com.norratro.utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 戻る操作とエラー処理を共通化したWebViewClient.
 */
public class BackHistoryWebViewClient extends WebViewClient {

	/**
	 * WebViewが前のページに戻る直前に呼ばれる.
	 */
	public void onGoBack(WebView view) {
	}

	/**
	 * エラーをエラーページなしで済ませるかを決める.
	 * http(s)以外のURL(独自スキームやエラーページ自身)のエラーは無視する.
	 *
	 * @return true:処理済み(エラーページを出さない)
	 */
	public boolean onRecievedErrorProcess(WebView view, int errorCode, String description, String failingUrl) {
		return errorCode == ERROR_UNSUPPORTED_SCHEME || failingUrl == null || !failingUrl.startsWith("http");
	}
}
