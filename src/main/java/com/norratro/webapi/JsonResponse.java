/*
 * Wraps a JSON string, passing it unchanged to JsonResponse2.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Jsonレスポンス共通クラスです。
 */
public class JsonResponse extends JsonResponse2{

    public JsonResponse(String json) throws JSONException {
        super(json);
    }
}
