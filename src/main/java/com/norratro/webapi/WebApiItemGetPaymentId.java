/*
 * Requests a payment ID for one item code. run() rejects a null or empty code before preparing
 * anything. It then adds itemCode, an optional hash flag and responseType=JSON, and executes.
 * setHashEnabled must be called before run() to have any effect.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiItemGetPaymentId extends WebApiRequestBase {

	private final String itemCode;
	/**
	 * This defaults to false. When it is true, "hash" is sent with the value "true"; otherwise the
	 * parameter is left out.
	 */
	private boolean hashEnabled;
	/**
	 * <p>responseTypeパラメータにJSONを指定するかどうか</p>
	 */
	private boolean responseJson = true;

	public WebApiItemGetPaymentId(final Context context, final String baseUrl, 
			final String sessionKey, final String itemCode) {
		super(context, baseUrl, sessionKey);
        this.itemCode = itemCode;
	}
	
	public void setHashEnabled(boolean enabled) {
		this.hashEnabled = enabled;
	}

	@Override
	public WebApiResultCode run() {
        RuntimeLog.v("WebApiItemGetPaymentId run()");
        WebApiResultCode ret = null;
        if (itemCode == null || itemCode.length() == 0) {
        	ret = WebApiResultCode.PARAMETER_ERROR;
        	return ret;
        }
        
        ret = prepareRequest();
	    if (WebApiResultCode.RESULT_OK == ret) {
	    	addStringParam("itemCode", itemCode);
	    	if (hashEnabled) {
	    		addStringParam("hash", Boolean.toString(true));
	    	}
	    	// responseJson starts true and has no setter here, so responseType=JSON is added on
	    	// every successful run.
	    	if (responseJson) {
	    		addStringParam("responseType", "JSON");
	    	}
	    	ret = execute();
	    }

        return ret;        
	}
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.ITEM_GET_PAYMENT_ID;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
