package com.norratro.webapi;

import org.json.JSONException;

/**
 * item.getInfoのレスポンスJSONを解析します。
 * 
 */
public class ItemGetInfoResponse extends JsonResponse2 {

    private ItemInfo itemInfo;

    public ItemGetInfoResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        itemInfo = new ItemInfo(json.getJSONObject("item"));
    }

    /**
     * アイテムの情報を取得します。
     */
    public ItemInfo getItemInfo() {
        return itemInfo;
    }
}
