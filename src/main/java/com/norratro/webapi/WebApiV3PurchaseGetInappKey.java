/*
 * Requests in-app key information, optionally for one app. run() prepares the request, adds appId
 * only when it is non-null and non-empty, and executes. useSessionKey is passed straight to the
 * base constructor.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * アプリの情報を取得
 * 
 */
public class WebApiV3PurchaseGetInappKey extends WebApiRequestBase {

	private String appId;
            
    public WebApiV3PurchaseGetInappKey(Context context, 
            String baseUrl, String sessionKey, String  appId, boolean useSessionKey) {
    	super(context, baseUrl, sessionKey, useSessionKey);

    	this.appId = appId;

    }

	@Override
	public WebApiResultCode run() {
        RuntimeLog.v("WebApiItemGetPaymentId run()");
        
        WebApiResultCode ret = prepareRequest();
	    if (WebApiResultCode.RESULT_OK == ret) {
	    	// A null or empty appId sends the request without that parameter instead of failing.
	    	if (appId != null && appId.length() > 0) {
	    		addStringParam("appId", appId);
	    	}
	    	ret = execute();
	    }

        return ret;        
	}
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.V3_PURCHASE_GET_INAPP_KEY;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
