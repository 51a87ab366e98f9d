/*
 * A WebView subclass whose only constructor passes a null Context to WebView.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.webkit.WebView;

public class WebViewBase extends WebView {
	/**
	 * uncallable constructor
	 */
	protected WebViewBase() {
		super((Context)null);
	}
}
