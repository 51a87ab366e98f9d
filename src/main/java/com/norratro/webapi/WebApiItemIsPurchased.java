/*
 * Sends a purchase check for one payment ID. run() returns PARAMETER_ERROR for a null or empty ID.
 * Otherwise it prepares the request, adds paymentId and a hash flag, and returns the execute()
 * result.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * アイテム購入確認Web API
 * 
 */
public class WebApiItemIsPurchased extends WebApiRequestBase {

	/**
	 * 課金支払ID
	 */
	private final String paymentId;
	
	/**
	 * ハッシュ値検証の実施可否
	 */
	private boolean hashEnabled = false;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param baseUrl サーバーBaseURL
	 * @param sessionKey セッションキー
	 * @param paymentId 課金支払ID
	 */
	public WebApiItemIsPurchased(final Context context, final String baseUrl, final String sessionKey, final String paymentId) {
		super(context, baseUrl, sessionKey);

		// 課金支払ID
		this.paymentId = paymentId;
	}

	/**
	 * ハッシュ値検証の実施可否を設定
	 * 
	 * @param enabled 
	 */
	public void setHashEnabled(boolean enabled) {
		this.hashEnabled = enabled;
	}
	
	@Override
	protected WebApiResultCode run() {
        RuntimeLog.v("WebApiItemIsPurchased run()");
        
        WebApiResultCode ret;

        // コンストラクタで受け取った引数の検証
        if (paymentId == null || paymentId.length() == 0) {
        	ret = WebApiResultCode.PARAMETER_ERROR;
        	return ret;
        }
        
        // A failing prepareRequest result is returned unchanged, and no parameters are added.
        ret = prepareRequest();
		
		if (WebApiResultCode.RESULT_OK == ret) {
			addStringParam("paymentId", paymentId);			
			// Unlike the other requests here, hash is always sent, as "true" or "false". With the
			// default it goes out as hash=false.
			addStringParam("hash", Boolean.toString(hashEnabled));
			ret = execute();
		}

        return ret;        
	}
	
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.ITEM_IS_PURCHASED;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
