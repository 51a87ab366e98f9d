/*
 * Registers purchase information given entirely through the constructor, with useSessionKey handed
 * to the base. run() requires purchaseToken and settlementNo, then prepares the request. For types
 * "8" and "D" it also requires settlementResult and a non-null signature. It then adds
 * purchaseToken, settlementNo and appid, and executes. type itself is not sent as a parameter; it
 * only selects the branch.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * 購入情報登録
 * 
 */
public class WebApiV3PurchaseRegistPurchaseInfo extends WebApiRequestBase {

	private final String purchaseToken;
	private final String settlementNo;
	private final String type;
	private String settlementResult;
	private String signature = null;
	private String appId;
	
	public WebApiV3PurchaseRegistPurchaseInfo(Context context,
			String baseUrl, String sessionKey, 
			String  purchaseToken, String type, String settlementNo, 
			String settlementResult, String signature, String appId,
			boolean useSessionKey) {
		
		super(context, baseUrl, sessionKey, useSessionKey);

		// 決済サービス
		this.type = type;
		
		// 精算番号
		this.settlementNo = settlementNo;

		this.settlementResult = settlementResult;

		this.signature = signature;
		
		this.purchaseToken = purchaseToken;
		this.appId = appId;
	}

	@Override
	public WebApiResultCode run() {
        RuntimeLog.v("WebApiV3PurchaseRegistPruchaseInfo run()");
        WebApiResultCode ret = null;
        // Only purchaseToken and settlementNo are checked before prepareRequest.
        if (purchaseToken == null || purchaseToken.length() == 0 ||
        	this.settlementNo == null	|| this.settlementNo.length() == 0) {
        	ret = WebApiResultCode.PARAMETER_ERROR;
        	return ret;
        }
        
        ret = prepareRequest();
		if (WebApiResultCode.RESULT_OK == ret) {
			
			// type（決済サービス）によってsettlementResultのパラメータ必須有無が変わるのでここで処理する
			// ただし部分的に
			if ("8".endsWith(type) || "D".endsWith(type)) {
				if (settlementResult == null || settlementResult.length() == 0) {
					ret= WebApiResultCode.PARAMETER_ERROR;
					return ret;
				} else {
					addStringParam("settlementResult", settlementResult);					
				}

				// settlementResult is non-empty at this point. A null signature returns
				// PARAMETER_ERROR after preparation, without execute().
				if (signature == null 
						|| settlementResult.length() == 0) {
					ret= WebApiResultCode.PARAMETER_ERROR;
					return ret;
				}
				addStringParam("signature", signature);

			}
			
			// 必須パラメータ
			addStringParam("purchaseToken", this.purchaseToken);
			addStringParam("settlementNo", settlementNo);
			// The key is "appid" in lower case. appId is added without a null check.
			addStringParam("appid", this.appId);

			ret = execute();
		}
        return ret;        
	}
	
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.V3_PURCHASE_REGIST_PURCHASE_INFO;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
