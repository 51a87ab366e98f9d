/*
 * Reports that an item was paid for with coins, with an optional signature and purchase token. The
 * constructor fixes the required identifiers, signature and purchaseToken. setSignature can
 * replace the signature, and setHashEnabled, setSettlementResult and setDelayed must be called
 * before run(). run() validates the required fields first. After a successful preparation it
 * demands settlementResult for types "8" and "D", adds parameters in a fixed order and executes.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * アイテム代金のコインによる支払い完了
 * 
 */
public class WebApiV3PurchaseItemCoinPurchaseComplete extends WebApiRequestBase {

	private final String itemCode;
	private final int coinId;
	private final String paymentId;
	/**
	 * This defaults to false; only true adds hash=true.
	 */
	private boolean hashEnabled;
	private final String type;
	private final String settlementNo;
	/**
	 * This stays null until setSettlementResult is called. It is required only for type "8" or
	 * "D".
	 */
	private String settlementResult;
	private String signature = null;
	private boolean delayed = false;
	/**
	 * This is set only by the constructor. It is sent only when non-null and non-empty.
	 */
	private String purchaseToken;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param baseUrl サーバーBaseURL
	 * @param sessionKey セッションキー
	 * @param itemCode アイテムコード
	 * @param coinId 課金ID
	 * @param paymentId 支払ID
	 * @param type 決済サービス
	 * @param settlementNo 精算番号
	 */
	public WebApiV3PurchaseItemCoinPurchaseComplete(final Context context, final String baseUrl, 
			final String sessionKey, final String itemCode, final int coinId, final String paymentId, 
			final String type, final String settlementNo, String signature, String purchaseToken) {
		
		super(context, baseUrl, sessionKey);

		// アイテムコード
		this.itemCode = itemCode;
		
		// 課金ID
		this.coinId = coinId;
		
		// 支払ID
		this.paymentId = paymentId;
		
		// 決済サービス
		this.type = type;
		
		// 精算番号
		this.settlementNo = settlementNo;

		// The constructor value can later be replaced through setSignature.
		this.signature = signature;
		
		// 購入ID
		this.purchaseToken = purchaseToken;
	}

	/**
	 * ハッシュ値検証の実施可否を設定
	 * 
	 * @param enabled 
	 */
	public void setHashEnabled(boolean enabled) {
		this.hashEnabled = enabled;
	}
	
	/**
	 * 精算結果を設定
	 * 
	 * @param settlementResult 精算結果
	 */
	public void setSettlementResult(final String settlementResult) {
		this.settlementResult = settlementResult;
	}

	/**
	 * 署名（任意）を設定
	 * 
	 * @param signature 署名
	 */
	public void setSignature(final String signature) {
		this.signature = signature;
	}
	
	/**
	 * 遅延情報（任意）を設定
	 * 
	 * @param delayed 
	 */
	public void setDelayed(final boolean delayed) {
		this.delayed = delayed;
	}
	
	@Override
	public WebApiResultCode run() {
        RuntimeLog.v("WebApiV3PurchaseItemCoinPurchaseComplete run()");
        WebApiResultCode ret = null;
        // These checks run before prepareRequest. A coinId of 0 passes and negatives fail.
        if (itemCode == null || itemCode.length() == 0 || coinId < 0 ||
        		paymentId == null || paymentId.length() == 0 || type == null || type.length() == 0 ||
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
					// prepareRequest has already succeeded, but the request is abandoned without
					// execute().
					ret= WebApiResultCode.PARAMETER_ERROR;
					return ret;
				}
				addStringParam("settlementResult", settlementResult);
			}
			
			// 必須パラメータ
			addStringParam("itemCode", itemCode);
			addIntParam("coinId", coinId);
			addStringParam("paymentId", paymentId);
			
			// hash is sent only as "true", never as "false".
			if (hashEnabled) {
				addStringParam("hash", Boolean.toString(true));
			}

			addStringParam("type", type);
			addStringParam("settlementNo", settlementNo);
			
			// 任意パラメータ
			if (delayed) {
				// delay appears only when it was set to true.
				addStringParam("delay", Boolean.toString(true));				
			}
			// A null or empty signature is omitted.
			if (signature != null && signature.length() != 0) {
				addStringParam("signature", signature);
			}
			// The purchase token follows the same rule as the signature: empty or null means it is
			// not sent.
			if (purchaseToken != null && purchaseToken.length() != 0) {
				addStringParam("purchaseToken", purchaseToken);				
			}

			ret = execute();
		}
        return ret;        
	}
	
	@Override
	protected WebApiRequestType getWebApiRequestType() {
		WebApiRequestType ret = WebApiRequestType.V3_PURCHASE_ITEM_COIN_PURCHASE_COMPLETE;
        RuntimeLog.v("getWebApiRequestType() ret:" + ret);
        return ret;
	}
}
