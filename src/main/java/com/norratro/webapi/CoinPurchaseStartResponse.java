package com.norratro.webapi;

import org.json.JSONException;

/**
 * purchase.coinPurchaseStartのレスポンスJSONを解析します。
 * 
 */
public class CoinPurchaseStartResponse extends JsonResponse2 {

    private int coinStatus;

    public CoinPurchaseStartResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        coinStatus = json.getInt("coinStatus");
    }

    /**
     * コインの状態を取得します。
     * 1:コインで購入できる 2:コインが足りない 3:購入できない
     */
    public int getCoinStatus() {
        return coinStatus;
    }
}
