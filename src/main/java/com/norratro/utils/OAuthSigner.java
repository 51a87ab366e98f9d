package com.norratro.utils;

import android.util.Base64;

import com.norratro.utils.android.RuntimeLog;

import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 (HMAC-SHA1, 2-legged) の署名とAuthorizationヘッダ.
 * ユーザー番号は xoauth_requestor_id として署名とヘッダに入る.
 */
public class OAuthSigner {
	private String authHeader;

	/**
	 * 署名する.
	 *
	 * @param params URLに付けるパラメータ("名前=値")、無ければnull
	 * @return 0:成功
	 */
	public int signRequest(String method, String url, List<String> params, String requestorId,
			String consumerKey, String consumerSecret) {
		try {
			List<String> oauth = new ArrayList<String>();
			oauth.add("oauth_consumer_key=" + consumerKey);
			addOAuthParams(oauth);
			oauth.add("xoauth_requestor_id=" + requestorId);
			List<String> all = new ArrayList<String>(oauth);
			if (params != null) {
				all.addAll(params);
			}
			oauth.add("oauth_signature=" + sign(method, url, all, encode(consumerSecret) + "&"));

			StringBuilder header = new StringBuilder("OAuth ");
			for (int i = 0; i < oauth.size(); i++) {
				String[] p = split(oauth.get(i));
				header.append(i == 0 ? "" : ", ").append(encode(p[0])).append("=\"").append(encode(p[1])).append('"');
			}
			authHeader = header.toString();
			return 0;
		} catch (Exception e) {
			RuntimeLog.e("signRequest error", e);
			return -1;
		}
	}

	public String getAuthHeader() {
		return authHeader;
	}

	/**
	 * nonce、署名方式、時刻、版のパラメータを加える.
	 */
	static void addOAuthParams(List<String> params) {
		params.add("oauth_nonce=" + Long.toHexString(new SecureRandom().nextLong()));
		params.add("oauth_signature_method=HMAC-SHA1");
		params.add("oauth_timestamp=" + System.currentTimeMillis() / 1000);
		params.add("oauth_version=1.0");
	}

	/**
	 * 署名 (RFC 5849 3.4): 全パラメータを名前、値の順に並べた署名対象文字列のHMAC-SHA1をBase64にする.
	 *
	 * @param key 署名鍵 (コンシューマーシークレット&トークンシークレット)
	 */
	static String sign(String method, String url, List<String> params, String key) throws GeneralSecurityException {
		List<String[]> pairs = new ArrayList<String[]>();
		for (String p : params) {
			String[] pair = split(p);
			pairs.add(new String[] { encode(pair[0]), encode(pair[1]) });
		}
		Collections.sort(pairs, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]);
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String[] pair : pairs) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(pair[0]).append('=').append(pair[1]);
		}
		String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
		return Base64.encodeToString(mac.doFinal(base.getBytes()), Base64.NO_WRAP);
	}

	static String[] split(String param) {
		int eq = param.indexOf('=');
		return new String[] { param.substring(0, eq), param.substring(eq + 1) };
	}

	/** RFC 3986 のパーセントエンコード */
	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
