package com.norratro.webapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * item.getListのレスポンスJSONを解析し、アイテムの一覧とコイン残高を取得します。
 * 
 */
public class ItemGetListResponse extends JsonResponse2 {

    private ArrayList<PurchaseItem> items;
    private String coinBalance;

    public ItemGetListResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        JSONArray array = json.getJSONArray("items");
        items = new ArrayList<PurchaseItem>();
        for (int i = 0; i < array.length(); i++) {
            items.add(new PurchaseItem(array.getJSONObject(i)));
        }
        coinBalance = json.optString("coinBalance");
    }

    /**
     * アイテムの一覧を取得します。
     */
    public ArrayList<PurchaseItem> getItems() {
        return items;
    }

    /**
     * コイン残高を取得します。
     */
    public String getCoinBalance() {
        return coinBalance;
    }
}
