package com.norratro.webapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プレミアムアイテムの情報を格納します。
 * 
 */
public class ItemInfo {
    private final int itemId;
    private final String itemCode;
    private final String itemName;
    private final String itemDetail;
    private final String coinQuantity;
    private final String purchaseLimit;

    /**
     * コンストラクタ
     * 
     * @param item
     *            アイテムのJSON
     */
    ItemInfo(JSONObject item) throws JSONException {
        itemId = item.getInt("itemId");
        itemCode = item.getString("itemCode");
        itemName = item.getString("itemName");
        itemDetail = item.optString("itemDetail");
        coinQuantity = item.getString("coinQuantity");
        purchaseLimit = item.optString("option5");
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDetail() {
        return itemDetail;
    }

    /**
     * アイテムの価格(コイン数)を取得します。
     */
    public String getCoinQuantity() {
        return coinQuantity;
    }

    /**
     * アイテムのオプション文字列(購入数制限 GGEE_QUANTITATIVE_RESTRICTIONS=n など)を取得します。
     */
    public String getPurchaseLimit() {
        return purchaseLimit;
    }
}
