package com.norratro.webapi;

import org.json.JSONException;

/**
 * ゲームから渡されたアイテム一覧のJSON(item.getListと同じ形式)を解析します。
 * 
 */
public class ItemListJsonRequest extends ItemGetListResponse {

    public ItemListJsonRequest(String itemListJson) throws JSONException {
        super(itemListJson);
    }
}
