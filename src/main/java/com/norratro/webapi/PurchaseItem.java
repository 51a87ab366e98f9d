package com.norratro.webapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテム一覧の1アイテムを格納します。
 * 
 */
public class PurchaseItem extends ItemInfo {

    /**
     * コンストラクタ
     * 
     * @param item
     *            アイテムのJSON
     */
    PurchaseItem(JSONObject item) throws JSONException {
        super(item);
    }

    /**
     * アイテム名を取得します。
     */
    public String getName() {
        return getItemName();
    }

    /**
     * アイテムの価格(コイン数)を取得します。
     */
    public String getPrice() {
        return getCoinQuantity();
    }
}
