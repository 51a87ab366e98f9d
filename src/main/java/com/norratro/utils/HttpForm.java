package com.norratro.utils;

import android.content.Context;

/**
 * 本文の形式を選べるHTTPリクエスト.
 */
public class HttpForm extends HttpRequest {

	public HttpForm(Context context, String url, String authorization, String body, String method) {
		super(context, url, authorization, body, method);
	}

	/**
	 * @param type 1:JSON
	 */
	public void setContentType(int type) {
		if (type == 1) {
			contentType = "application/json";
		}
	}
}
