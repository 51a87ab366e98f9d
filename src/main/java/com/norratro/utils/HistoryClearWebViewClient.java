package com.norratro.utils;

import android.webkit.WebView;

/**
 * 次のページの読み込みが終わったら履歴を消すWebViewClient.
 */
public class HistoryClearWebViewClient extends BackHistoryWebViewClient {
	private boolean clearHistory = false;

	public void reserveClearHistory() {
		clearHistory = true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (clearHistory) {
			clearHistory = false;
			view.clearHistory();
		}
	}
}
