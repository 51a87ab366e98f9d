package com.norratro.webapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * coin.getListのレスポンスJSONを解析し、購入できるコインの一覧を取得します。
 * 
 */
public class CoinListResponse extends JsonResponse2 {

    private ArrayList<ErrorInfo> coinOptions;

    public CoinListResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        JSONArray array = json.getJSONArray("coins");
        coinOptions = new ArrayList<ErrorInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject coin = array.getJSONObject(i);
            coinOptions.add(new ErrorInfo(coin.getInt("coinId"), coin.getString("coinQuantity")));
        }
    }

    /**
     * コインの一覧(コードにコインID、メッセージにコイン数)を取得します。
     */
    public ArrayList<ErrorInfo> getCoinOptions() {
        return coinOptions;
    }
}
