package com.norratro.utils.service;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PreferenceStore;

/**
 * ログインセッションのCookieを扱う.
 */
public class ResourceLoader {
	private static final String SESSION_KEY = "ryoma_app_store_session_key";

	/**
	 * CookieManagerを使えるようにする.
	 */
	public static void init(Context context) {
		CookieSyncManager.createInstance(context);
	}

	public static void initialize(Context context) {
		init(context);
	}

	public static void prepare(Context context) {
		init(context);
	}

	/**
	 * urlに送るログインセッションのCookie("名前=値")を返す.
	 * urlに無ければログインサーバーのものをurlにも設定する.
	 *
	 * @return Cookie (ログインしていなければ"")
	 */
	public static String load(Context context, String url, boolean copy, boolean sync) {
		String cookie = findCookie(url, SESSION_KEY);
		if (cookie.length() == 0) {
			cookie = findCookie(ServiceManager.getInstance().getServerAddress(), SESSION_KEY);
			if (cookie.length() != 0) {
				CookieManager.getInstance().setCookie(url, cookie);
			}
		}
		return cookie;
	}

	public static String getCookie(Context context, String url, boolean copy, boolean sync) {
		return load(context, url, copy, sync);
	}

	public static String resolve(Context context, String url, boolean copy, boolean sync) {
		return load(context, url, copy, sync);
	}

	public static String resolveUrl(Context context, String url, boolean copy, boolean sync) {
		return load(context, url, copy, sync);
	}

	public static String resolvePath(Context context, String url, boolean copy, boolean sync) {
		return load(context, url, copy, sync);
	}

	public static String resolveBasePath(Context context, String url, boolean copy, boolean sync) {
		return load(context, url, copy, sync);
	}

	public static String buildUrl(Context context, String url, boolean copy, boolean sync) {
		return load(context, url, copy, sync);
	}

	/**
	 * urlのセッションハッシュ(Cookie ryoma_app_store_session_key_hash の値).
	 */
	public static String getSessionHash(Context context, String url, boolean copy, boolean sync) {
		String cookie = findCookie(url, SESSION_KEY + "_hash");
		return cookie.substring(cookie.indexOf('=') + 1);
	}

	/**
	 * sourceUrlのCookieをtargetUrlにも設定する.
	 */
	public static void configure(String targetUrl, String sourceUrl) {
		String cookies = CookieManager.getInstance().getCookie(sourceUrl);
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				CookieManager.getInstance().setCookie(targetUrl, cookie.trim());
			}
		}
	}

	/**
	 * urlにCookieを設定する. valueがURLならそのCookieを写す.
	 */
	public static void setCookie(String url, String value) {
		if (value.startsWith("http")) {
			configure(url, value);
		} else {
			CookieManager.getInstance().setCookie(url, value);
		}
	}

	/**
	 * ログインサーバーのセッションCookie (local_lsikとして保存され、別プロセスのHttpConnectorが送る).
	 */
	public static String getCookieValue(String serverAddress, String url) {
		return findCookie(serverAddress, SESSION_KEY);
	}

	/**
	 * Set-Cookieがログインセッションならlocal_lsikとして保存する.
	 */
	public static void saveCookie(Context context, String setCookie) {
		String cookie = setCookie.split(";")[0].trim();
		if (cookie.startsWith(SESSION_KEY + "=")) {
			PreferenceStore.put(context, "local_lsik", cookie, "nvme0oda4tyu3gjs");
		}
	}

	public static void setSessionCookie(Context context, String cookie) {
		saveCookie(context, cookie);
	}

	private static String findCookie(String url, String name) {
		String cookies = CookieManager.getInstance().getCookie(url);
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				if (cookie.trim().startsWith(name + "=")) {
					return cookie.trim();
				}
			}
		}
		return "";
	}
}
