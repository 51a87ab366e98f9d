/*
 * Sends a registration request that adds no parameters of its own. run() prepares the request and
 * calls execute() only when that returns RESULT_OK; otherwise it returns the preparation code.
 * useSessionKey is passed straight to the base constructor.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * mycard登録
 * 
 * 
 */
public class WebApiMycardRegister extends WebApiRequestBase {
	
	public WebApiMycardRegister(Context context, String baseUrl, 
			String sessionKey, boolean useSessionKey) {
		super(context, baseUrl, sessionKey, useSessionKey);

	}

	@Override
	public WebApiResultCode run() {
        RuntimeLog.v("WebApiItemGetPaymentId run()");
        
        WebApiResultCode ret = prepareRequest();
	    if (WebApiResultCode.RESULT_OK == ret) {
	    	ret = execute();
	    }
        return ret;        
	}

	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.MYCARD_REGISTER;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
