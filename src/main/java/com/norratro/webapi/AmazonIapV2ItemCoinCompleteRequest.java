/*
 * Sends an item-with-coin purchase completion request. It carries the item code, coin ID, payment
 * ID, type, settlement number and signature, plus optional hash, delay and settlement result
 * values set through setters. run() checks every required value, lets the base class open the
 * connection and add the access token, appends the fields, and executes. Because the fields are
 * read inside run(), call the setters before it.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * AmazonIAPV2_ItemCoinCompleteのリクエストを実行する機能を提供します。
 * 
 */
public class AmazonIapV2ItemCoinCompleteRequest extends WebApiRequestBase {

    /**
     * Only a true value is sent, as hash=true. False means the field is absent.
     */
    private boolean hashEnabled;

    private final String itemCode;
    private final int coinId;
    private final String paymentId;
    private final String type;
    private final String settlementNo;
    /**
     * Needed only for type "8" or "D". When it is missing for those types, run() fails before the
     * request is sent.
     */
    private String settlementResult;
    private String signature = null;
	private boolean delayed = false;

    /**
     * コンストラクタ
     * 
     * @param context
     *            アプリケーションのContext
     * @param url
     *            リクエストURL
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            プレミアムアイテムコード。ブランクを許可しません。
     * @param coinId
     *            コインのID。負の値を許可しません
     * @param paymentId
     *            外部決済SDKで使用する決済手段のID。ブランクを許可しません。
     * @param mSettlementNo
     *            外部決済SDKで使用する注文番号。ブランクを許可しません。
     */
    public AmazonIapV2ItemCoinCompleteRequest(Context context, String url,
                                              String accessToken,
                                              String itemCode, int coinId,
                                              String paymentId, String type, String mSettlementNo, String signature) {
        super(context, url, accessToken);
        this.itemCode = itemCode;
        this.coinId = coinId;
        this.paymentId = paymentId;
        this.type = type;
        this.settlementNo = mSettlementNo;
        this.signature = signature;
    }

    /**
     * hashパラメータ設定.
     *
     * @param arg
     */
    public void setHash(boolean arg) {
        hashEnabled = arg;
    }

    /**
     * 決済結果文字列設定.
     *
     * @param arg
     */
    public void setSettlementResult(String arg) {
        settlementResult = arg;
    }
	public void setSignature(String sig) {
		signature = sig;
	}
	public void setDelay(boolean _delayed) {
        delayed = _delayed;
	}
    /**
     * AmazonIAPV2_ItemCoinCompleteをリクエストします。
     *
     * @return 実行結果の列挙型
     */
    public WebApiResultCode run() {
        RuntimeLog.v("WebApiAmazonIAPV2ItemCoinComplete run()");
        WebApiResultCode ret = WebApiResultCode.PARAMETER_ERROR;
        // The checks run in the order item code, coin ID, payment ID, type, settlement number. The
        // first blank string or negative coin ID returns PARAMETER_ERROR, and no connection is
        // opened.
        if (null == itemCode || 0 == itemCode.length()) {
            return ret;
        } else if (0 > coinId) {
            return ret;
        } else if (null == paymentId || 0 == paymentId.length()) {
            return ret;
        } else if (null == type || 0 == type.length()) {
            return ret;
        } else if (null == settlementNo || 0 == settlementNo.length()) {
            return ret;
        }
        ret = prepareRequest();
        if (WebApiResultCode.RESULT_OK == ret) {
            // Because the type is non-empty, this matches only "8" or "D" exactly. For example,
            // type "D" with a null settlement result returns PARAMETER_ERROR after the connection
            // was prepared.
            if ("8".endsWith(type)
                || "D".endsWith(type)) {
                if (null == settlementResult || 0 == settlementResult.length()) {
                    return WebApiResultCode.PARAMETER_ERROR;
                } else {
                    addStringParam("settlementResult", settlementResult);
                }
            }
            addStringParam("itemCode", itemCode);
            addIntParam("coinId", coinId);
            addStringParam("paymentId", paymentId);
            // serviceId is fixed at 0 for every request of this kind.
            addIntParam("serviceId", 0);
            if (hashEnabled) {
                addStringParam("hash", Boolean.toString(true));
            }
            addStringParam("type", type);
            addStringParam("settlementNo", settlementNo);
            // Like hash, delay is sent only as true and is otherwise left out.
            if (delayed) {
                addStringParam("delay", Boolean.toString(true));
			}
			// The signature goes out only when non-null and non-empty.
			if ( null != signature && 0 != signature.length()) {
        		addStringParam("signature", signature);
			}
            ret = execute();
        }
        return ret;
    }

    protected WebApiRequestType getRequestType() {
        WebApiRequestType type = WebApiRequestType.AMAZON_IAPV2_ITEMCOIN_COMPLETE;
        RuntimeLog.v("getWebApiRequestType() ret:"+type);
        return type;
    }

}
