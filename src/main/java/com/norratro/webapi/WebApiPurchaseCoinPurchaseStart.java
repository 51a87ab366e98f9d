/*
 * Starts a coin purchase for one item code. run() returns PARAMETER_ERROR for a null or empty
 * code. Otherwise it prepares the request, adds itemCode and returns the execute() result, or the
 * failing preparation code.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiPurchaseCoinPurchaseStart extends WebApiRequestBase {

	private final String itemCode;
	
	public WebApiPurchaseCoinPurchaseStart(Context context,
			String baseUrl, String sessionKey, String itemCode) {
		super(context, baseUrl, sessionKey);
        this.itemCode = itemCode;
	}
	
	@Override
	public WebApiResultCode run() {
        RuntimeLog.v("WebApiPurchaseCoinPurchaseStart run()");
        WebApiResultCode ret = null;
        // This check runs before prepareRequest, so an invalid code never sets up a client.
        if (itemCode == null || itemCode.length() == 0) {
        	ret = WebApiResultCode.PARAMETER_ERROR;
        	return ret;
        }
        
        ret = prepareRequest();
		if (WebApiResultCode.RESULT_OK == ret) {
			addStringParam("itemCode", itemCode);
			ret = execute();
		}
        return ret;        
	}
	
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.PURCHASE_COIN_PURCHASE_START;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
