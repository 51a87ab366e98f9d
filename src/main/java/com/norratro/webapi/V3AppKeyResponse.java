package com.norratro.webapi;

import org.json.JSONException;

/**
 * v3.purchase.getInAppKeyのレスポンスJSONを解析します。
 * 
 */
public class V3AppKeyResponse extends JsonResponse2 {

    private String appKey;

    public V3AppKeyResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        appKey = json.getString("appKey");
    }

    /**
     * アプリキーを取得します。
     */
    public String getAppKey() {
        return appKey;
    }
}
