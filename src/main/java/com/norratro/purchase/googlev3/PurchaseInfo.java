/*
 * Holds one purchase record parsed from a JSON string, together with its signature and item type,
 * and carries the result of a later consume step. The constructor copies the needed fields out of
 * the JSON once and keeps the raw text alongside them. The consume result starts as RESULT_OK and
 * is changed only through setConsumeResult.
 */
package com.norratro.purchase.googlev3;

import org.json.JSONException;
import org.json.JSONObject;

//購入リクエストのレスポンス
final class PurchaseInfo {
    String type;
    String signature;
    String orderId;
    String packageName;
    String productId;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;
    String originalJson;
    /**
     * Defaults to RESULT_OK, so getConsumeResult reports success until setConsumeResult stores
     * another code.
     */
    InAppBillingV3ErrorCode resultCode = InAppBillingV3ErrorCode.RESULT_OK;

    /**
     * Throws JSONException when the text is not a JSON object. Missing keys do not throw, since
     * the opt getters fall back to an empty string for text and 0 for numbers.
     */
    PurchaseInfo(String type, String jsonPurchaseInfo, String signature) throws JSONException {
    	BillingLogger.verbose("Purchase",type,jsonPurchaseInfo,signature);
        this.type = type;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        this.productId = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // Prefers the token key and falls back to purchaseToken: {"purchaseToken":"abc"} gives
        // abc, while {"token":"x","purchaseToken":"y"} gives x; with neither key the result is
        // empty.
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }
    
    // Consume 実行結果を設定
    void setConsumeResult(InAppBillingV3ErrorCode errorCode){
    	BillingLogger.verbose("setConsumeResult",errorCode);
    	this.resultCode = errorCode;
    }
    
    // Consume 実行結果取得
    InAppBillingV3ErrorCode getConsumeResult(){
    	return this.resultCode;
    }
    
    // 購入種別 (ItemType)
    String getType(){ return this.type; }
    
    // orderId : 支払い注文ID（トランザクションID）
    String getOrderId(){ return this.orderId; }
    
    //productId : 購入した商品ID
    String getProductId(){ return this.productId; }
    
    //purchaseTime : 商品購入時間
    long getPurchaseTime(){ return this.purchaseTime; }
    
    //developerPayload : 開発者ペイロード
    String getDeveloperPayload(){ return this.developerPayload; }
    
    //token : 購入時のトークンID
    String getToken(){ return this.token; }
    
    //OriginalJson : 購入情報の元のJSONデータ
    String getOriginalJson(){ return this.originalJson; }
    
    // getSignature : 購入時の署名データ
    String getSignature(){ return this.signature; }
    
    @Override
    public String toString() { return "PurchaseInfo(type:" + type + "):" + originalJson; }

}
