/*
 * Reports a coin purchase completion that can carry a purchase token. The constructor takes the
 * coin ID, type and settlement number. The setters for settlementResult, delay, signature and
 * purchaseToken must be called before run(). run() validates the required values, prepares the
 * request, demands settlementResult for types "8" and "D", adds the remaining parameters and
 * executes.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiV3PurchaseCoinPurchaseComplete extends WebApiRequestBase {

	private int coinId;
	/**
	 * Empty defaults mean an optional value that was never set fails the length checks in run()
	 * and is not sent.
	 */
	private String type = "";
	private String settlementNo = "";
	private String settlementResult = "";
	private boolean delayed = false;
	private String signature = "";
	private String purchaseToken = "";

	public WebApiV3PurchaseCoinPurchaseComplete(Context context, 
			String baseUrl, String sessionKey,
			int coinId, String type, String settlementNo) {
		super(context, baseUrl, sessionKey);
        this.coinId = coinId;
        this.type = type;
        this.settlementNo = settlementNo;
	}
	
	public void setSettlementResult(final String settlementResult) {
		this.settlementResult = settlementResult;
	}
	public void setDelayed(final boolean delayed) {
		this.delayed = delayed;
	}
	public void setSignature(final String signature) {
		this.signature = signature;
	}
	public void setPurchaseToken(final String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}
	
	@Override
	public WebApiResultCode run() {
        RuntimeLog.v("WebApiV3PurchaseCoinPurchaseComplete run()");
        WebApiResultCode ret = null;
        // Zero passes as a coinId; only negatives fail. A null or empty type or settlementNo fails
        // too. None of these cases prepares a client.
        if (coinId < 0 || type == null || type.length() == 0 ||
        		settlementNo == null || settlementNo.length() == 0) {
        	ret = WebApiResultCode.PARAMETER_ERROR;
        	return ret;
        }
        
        ret = prepareRequest();
		if (WebApiResultCode.RESULT_OK == ret) {

			// type（決済サービス）によってsettlementResultのパラメータ必須有無が変わるのでここで処理する
			// ただし部分的に
			if ("8".endsWith(type) || "D".endsWith(type)) {
				if (settlementResult == null || settlementResult.length() == 0) {
					// The request was already prepared, but it is returned here without execute().
					ret= WebApiResultCode.PARAMETER_ERROR;
					return ret;
				}
				addStringParam("settlementResult", settlementResult);
			}
			
			addIntParam("coinId", coinId);
			addStringParam("type", type);
			addStringParam("settlementNo", settlementNo);

			// 任意パラメータ
			if (delayed) {
				// delay is sent only as "true".
				addStringParam("delay", Boolean.toString(true));				
			}
			if (signature != null && signature.length() != 0) {
				addStringParam("signature", signature);
			}
			// A token that is null or empty is left out of the request.
			if (purchaseToken != null && purchaseToken.length() != 0) {
				addStringParam("purchaseToken", purchaseToken);				
			}

			ret = execute();
		}
        return ret;        
	}
	
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.V3_PURCHASE_COIN_PURCHASE_COMPLETE;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
