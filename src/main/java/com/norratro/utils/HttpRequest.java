package com.norratro.utils;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 1回のHTTPリクエスト.
 */
public class HttpRequest {
	private final String url;
	private final String authorization;
	private final String body;
	private final String method;
	protected String contentType = "application/x-www-form-urlencoded";
	private byte[] response;

	/**
	 * @param authorization Authorizationヘッダ (無ければnull)
	 * @param body 送信する本文 (無ければnull)
	 * @param method "GET" / "POST"
	 */
	public HttpRequest(Context context, String url, String authorization, String body, String method) {
		this.url = url;
		this.authorization = authorization;
		this.body = body;
		this.method = method;
	}

	/**
	 * 送信して応答を読む.
	 *
	 * @param mode null:テキスト "BUFFER":バイト列 (どちらも両方のgetterで読める)
	 * @return 0:HTTP 200 -1:通信エラー それ以外:HTTPステータス
	 */
	public int execute(String mode) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			if (status / 100 == 2) {
				response = read(connection.getInputStream());
			}
			return status == HttpURLConnection.HTTP_OK ? 0 : status;
		} catch (IOException e) {
			RuntimeLog.e("HttpRequest error url:" + url, e);
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * @return 応答本文 (成功しなかった場合はnull)
	 */
	public String getResponseText() {
		try {
			return response == null ? null : new String(response, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public byte[] getResponseBytes() {
		return response;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
