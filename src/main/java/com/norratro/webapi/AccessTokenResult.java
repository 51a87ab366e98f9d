package com.norratro.webapi;

import org.json.JSONException;

/**
 * item.getPaymentIdのレスポンスJSONを解析します。
 * 
 */
public class AccessTokenResult extends JsonResponse2 {

    private String paymentId;

    public AccessTokenResult(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        paymentId = json.getString("paymentId");
    }

    /**
     * 課金支払IDを取得します。
     */
    public String getPaymentId() {
        return paymentId;
    }
}
