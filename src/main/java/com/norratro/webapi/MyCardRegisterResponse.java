package com.norratro.webapi;

import org.json.JSONException;

/**
 * mycard/registerのレスポンスJSONを解析します。
 * 
 */
public class MyCardRegisterResponse extends JsonResponse2 {

    private String ggeeTxId;
    private String coinName;
    private String coinPrice;

    public MyCardRegisterResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        ggeeTxId = json.getString("ggeeTxId");
        coinName = json.getString("coinName");
        coinPrice = json.getString("coinPrice");
    }

    /**
     * 決済取引IDを取得します。
     */
    public String getGgeeTxId() {
        return ggeeTxId;
    }

    /**
     * コイン名を取得します。
     */
    public String getCoinName() {
        return coinName;
    }

    /**
     * コインの価格を取得します。
     */
    public String getCoinPrice() {
        return coinPrice;
    }
}
