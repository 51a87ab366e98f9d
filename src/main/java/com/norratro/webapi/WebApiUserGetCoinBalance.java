/*
 * Requests the coin balance with a request that adds no parameters of its own. run() prepares it
 * and executes only on RESULT_OK.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * コイン残高取得Web API
 * 
 */
public class WebApiUserGetCoinBalance extends WebApiRequestBase {

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param baseUrl サーバーBaseURL
	 * @param sessionKey セッションキー
	 */
	public WebApiUserGetCoinBalance(final Context context, final String baseUrl, final String sessionKey) {
		super(context, baseUrl, sessionKey);
	}
	
	@Override
	protected WebApiResultCode run() {
        RuntimeLog.v("WebApiUserGetCoinBalance run()");
        
        // A failing preparation code is returned without calling execute().
        WebApiResultCode ret = prepareRequest();
		if (WebApiResultCode.RESULT_OK == ret) {
			ret = execute();
		}       
        return ret;
	}
	
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.USER_GET_COIN_BALANCE;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
