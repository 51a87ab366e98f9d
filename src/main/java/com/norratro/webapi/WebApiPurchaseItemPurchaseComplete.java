/*
 * Reports completion of an item purchase identified by item code and payment ID. run() rejects a
 * null or empty value for either one before preparing anything. It then adds both, plus hash=true
 * when enabled, and returns the execute() result. setHashEnabled must be called before run().
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * アイテム購入完了Web API
 * 
 */
public class WebApiPurchaseItemPurchaseComplete extends WebApiRequestBase {

	/**
	 * アイテムコード
	 */
	private final String itemCode;
	
	/**
	 * 課金支払ID
	 */
	private final String paymentId;
	
	/**
	 * ハッシュ値検証の実施の有無
	 */
	private boolean hashEnabled;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param baseUrl サーバーBaseURL
	 * @param sessionKey セッションキー
	 * @param itemCode アイテムコード
	 * @param paymentId 課金支払ID
	 */
	public WebApiPurchaseItemPurchaseComplete(final Context context, final String baseUrl, 
			final String sessionKey, final String itemCode, final String paymentId) {
		super(context, baseUrl, sessionKey);
		
		this.itemCode = itemCode;
		this.paymentId = paymentId;
	}

	/**
	 * ハッシュ値検証の実施可否を設定
	 * 
	 * @param enabled 実施可否
	 */
	public void setHashEnabled(final boolean enabled) {
		this.hashEnabled = enabled;
	}
	
	@Override
	public WebApiResultCode run() {
        RuntimeLog.v("WebApiPurchaseItemPurchaseComplete run()");
        
        WebApiResultCode ret;
        
        // コンストラクタで受け取った引数の検証        
        if (itemCode == null || itemCode.length() == 0 
        		|| paymentId == null || paymentId.length() == 0) {
        	ret = WebApiResultCode.PARAMETER_ERROR;
        	return ret;
        }

    	// prepareRequest is reached only when both values passed; its failure code is returned as
    	// is.
    	ret = prepareRequest();
		if (WebApiResultCode.RESULT_OK == ret) {
			addStringParam("itemCode", itemCode);
			addStringParam("paymentId", paymentId);
			// Unlike WebApiItemIsPurchased, hash is sent only when enabled, and never as "false".
			if (hashEnabled) {
				addStringParam("hash", Boolean.toString(true));
			}

			ret = execute();
		}

        return ret;        
	}
	
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.PURCHASE_ITEM_PURCHASE_COMPLETE;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
