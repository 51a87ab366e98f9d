/*
 * WebView client that classifies the login flow from page URLs and copies a server cookie value
 * into shared preferences as pages start. It hands non-http, non-file links to other apps and
 * replaces failed loads with a local error page. errorShown, autoLogin and loginType persist
 * across pages for the client's lifetime.
 */
package com.norratro.ticket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.norratro.service.ServiceManager;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.BackHistoryWebViewClient;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ResourceLoader;
import com.norratro.utils.service.TrackingUtil;

public class TicketWebViewClient extends BackHistoryWebViewClient
{
	private boolean errorShown = false;
	private boolean autoLogin = false;
	private String loginType = "unknown";
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		RuntimeLog.D("onPageStarted url:" + url);
		
		String mCookie = CookieManager.getInstance().getCookie(url);
		try {
			// Substring checks run in order, so a URL containing "auto" wins. loginType keeps its
			// last value when none match and is sent as a page view once a URL contains
			// "download".
			if (url.indexOf("auto") != -1) {
				autoLogin = true;
				loginType = "auto_login";
			} else if (url.indexOf("loginByEmail") != -1) {
				loginType = "mail_login";
			} else if (url.indexOf("defaultAccountRegist") != -1) {
				loginType = "regist_login";
			}
			if (url.indexOf("download") != -1) {
				TrackingUtil.trackPageView(loginType);
			}
		} catch (Exception e) {
			RuntimeLog.e(e);
		}
		
		// Only when the WebView holds cookies for this URL is the server's value fetched and
		// stored; a null value throws on length() and is logged in the catch.
		if (mCookie != null) {
			String ret;
			ret = ResourceLoader.getCookieValue(ServiceManager.getInstance()
					.getServerAddress(), url);

			CookieSyncManager.getInstance().sync();
			RuntimeLog.D("onPageStarted mCookei length:" + mCookie.length());
			RuntimeLog.D("ret length:" + (ret != null ? ret.length() : 0));
			try {
				if (ret.length() != 0) {
					PreferenceStore.setShareData(view.getContext(), "local_lsik", ret, "nvme0oda4tyu3gjs");
				}
			} catch (Exception e) {
				RuntimeLog.D("setShareData error");
			}
		
		}
	}
	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend)
	{
		// Form data is always resent without asking the user.
		resend.sendToTarget();
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url)
	{
		// Other schemes such as "tel:" go to the system; returning true stops the WebView loading
		// them even when no app handles them.
		if( !url.startsWith("http") && !url.startsWith("file"))
		{
			try
			{
				Intent intent = new Intent( Intent.ACTION_VIEW,Uri.parse(url));
				webview.getContext().startActivity(intent);
			}
			catch( Exception e )
			{
			}
			return true;
		}
		return super.shouldOverrideUrlLoading(webview, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,  String description, String failingUrl)
	{
		// The first error loads the bundled locale-specific error page; later errors show plain
		// text, so a failing error page cannot loop.
		if ( errorShown == false )
		{
			view.loadUrl( TicketLoaderUtil.oldConvertStringLocal(view.getContext(),
					"file:///android_asset/ggee/webview/%locale%/view/error.html"));
		}
		else
		{
			view.loadData( "ERROR: Please back key", "text/plain", "utf8" );
		}
		errorShown = true;
	}

	@Override
	public void onPageFinished(WebView view,String url )
	{
		RuntimeLog.D("onPageFinished url:" + url);
		
		// Clearing history on local file pages keeps back navigation from returning to the pages
		// before them.
		if (url.startsWith("file")) {
			view.clearHistory();
		}
	}
	
	public boolean isErrorShown()
	{
		return errorShown;
	}
	
	/**
	 * Once set by a matching URL, autoLogin stays true.
	 */
	public boolean isAutoLogin()
	{
		RuntimeLog.d("isAutoLogin:"+ autoLogin);
		return autoLogin;
	}
}
