/*
 * Sends a coin purchase completion request in which every detail is fixed in the constructor.
 * run() first calls this class's own prepareRequest, which checks the endpoint, opens an
 * HttpConnector and registers it through setClient. Only when that returns RESULT_OK does run()
 * add appId, coinId, type, settlementNo, settlementResult, signature and purchaseToken as
 * parameters, attach the session key as a Cookie header and call execute(). Any earlier failure
 * code is returned without sending anything.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnector;

/**
 * <p>コイン課金完了を母艦に調査してもらう</p>
 * 
 */
public class WebApiCoinPurchaseComplete extends WebApiRequestBase {

    public WebApiCoinPurchaseComplete(Context context, String baseUrl,
			String appId, int coinId, String type, String settlementNo,
			String settlementResult, String signature, String purchaseToken,
			String sessionKey) {
		// The base gets an empty session key. The real key is kept in this class and sent as a
		// Cookie header in run().
		super(context, baseUrl, "");
		this.context = context;
		this.endpoint = baseUrl;
        this.appId = appId;
        this.coinId = coinId;
        this.type = type;
        this.settlementNo = settlementNo;
        this.settlementResult = settlementResult;
        this.signature = signature;
        this.sessionKey = sessionKey;
        this.purchaseToken = purchaseToken;
	}

	@Override
	protected WebApiResultCode run() {
        RuntimeLog.v("WebApiCoinPurchaseComplete run()");
        
        // This calls the override below, not the base version, so the client is set up before any
        // parameter is added.
        WebApiResultCode ret = prepareRequest();
		if (WebApiResultCode.RESULT_OK == ret) {
			addStringParam("appId", appId);
			addIntParam("coinId", coinId);
			addStringParam("type", type);
			addStringParam("settlementNo", settlementNo);
			addStringParam("settlementResult", settlementResult);
			addStringParam("signature", signature);
			addStringParam("purchaseToken", purchaseToken);
	        // The key itself is never logged, only "null" or "***".
	        RuntimeLog.d("run() mSessionKey:" + (sessionKey == null ? "null" : "***"));
	        addHeader("Cookie:" + sessionKey);
	        
			ret = execute();
		}
        return ret;
	}

    /**
     * リクエストを行うための準備
     */
    @Override
    public WebApiResultCode prepareRequest() {

        WebApiResultCode ret = null;
        // A null or empty endpoint fails before any connector is created.
        if (endpoint == null || endpoint.length() == 0) {
        	ret = WebApiResultCode.PARAMETER_ERROR;
        	return ret;
        }

        HttpConnector httpClient = new HttpConnector(0);
        httpClient.setTag(-1);
        httpClient.setContext(context);
        httpClient.setTimeouts(5 * 1000, 10 * 1000);
        
        // Any nonzero result from open counts as failure and is reported as PARAMETER_ERROR, so
        // the client never reaches setClient.
        if (httpClient.open(endpoint, 0, 2, 0) != 0) {
        	ret = WebApiResultCode.PARAMETER_ERROR;
        	return ret;
        }

        setClient(httpClient);
        ret = WebApiResultCode.RESULT_OK;
        return ret;
    }
	
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.V3_COIN_PURCHASE_COMPLETE;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
	
    
    /**
     * context and endpoint are kept here because prepareRequest reads them directly.
     */
    private final Context context;
    private final String endpoint;
    private final String appId;
	private final int coinId;
	private final String type;
	private final String settlementNo;
	private final String settlementResult;
	private final String signature;
	private final String purchaseToken;
	private final String sessionKey;
}
