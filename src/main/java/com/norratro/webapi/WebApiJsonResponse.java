/*
 * Parses a JSON response string by handing it unchanged to JsonResponse2.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * JSONレスポンス解析
 * 
 */
public class WebApiJsonResponse extends JsonResponse2 {

	public WebApiJsonResponse(String json) throws JSONException {
		super(json);
	}
}
