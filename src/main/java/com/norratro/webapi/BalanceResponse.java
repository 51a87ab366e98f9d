package com.norratro.webapi;

import org.json.JSONException;

/**
 * user.getCoinBalanceのレスポンスJSONを解析します。
 * 
 */
public class BalanceResponse extends JsonResponse2 {

    private String coinBalance;

    public BalanceResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        coinBalance = json.getString("coinBalance");
    }

    /**
     * コイン残高(表示用の文字列)を取得します。
     */
    public String getCoinBalance() {
        return coinBalance;
    }
}
