/*
 * Fetches payment options with a request that adds no parameters of its own. run() calls
 * prepareRequest and executes only when it yields RESULT_OK; any other code is returned as is.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * 決済可能オプション取得Web API
 * 
 */
public class WebApiPurchaseGetOptions extends WebApiRequestBase {

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param baseUrl サーバーBaseURL
	 * @param sessionKey セッションキー
	 */
	public WebApiPurchaseGetOptions(final Context context, final String baseUrl, final String sessionKey) {
		super(context, baseUrl, sessionKey);
	}

	@Override
	public WebApiResultCode run() {
        RuntimeLog.v("WebApiPurchaseGetOptions run()");
        
        WebApiResultCode ret = prepareRequest();
        
		if (WebApiResultCode.RESULT_OK == ret) {
			ret = execute();
		}
		
        return ret;
	}

	@Override
	protected WebApiRequestType getWebApiRequestType() {
		// This is a fixed request type, and it is logged each time it is read.
		WebApiRequestType ret = WebApiRequestType.PURCHASE_GET_OPTIONS;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
