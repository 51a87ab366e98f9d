package com.norratro.webapi;

import org.json.JSONException;

/**
 * purchase.itemPurchaseCompleteのレスポンスJSONを解析します。
 * 
 */
public class ItemPurchaseCompleteResponse extends JsonResponse2 {

    private WebApiResponse response;

    public ItemPurchaseCompleteResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        response = new WebApiResponse(json.getInt("itemId"), 0, "", "", json.getString("coinQuantity"));
    }

    /**
     * 購入したアイテム(結果コードにアイテムID、ペイロードに価格のコイン数)を取得します。
     */
    public WebApiResponse getResponse() {
        return response;
    }
}
