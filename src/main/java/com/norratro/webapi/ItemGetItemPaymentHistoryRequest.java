/*
 * Fetches one item's payment history. The constructor fixes the item code, an optional start date
 * and the purchased-only switch, and setHash() adds an option. run() validates the item code, lets
 * the base class prepare the connection with the access token, posts the fields, and executes.
 * Call setHash() before run(), since the flag is read while the request is built.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * item_getItemPaymentHistoryのリクエストを実行する機能を提供します。
 * 
 */
public class ItemGetItemPaymentHistoryRequest extends WebApiRequestBase {

    private final String itemCode;
    private String orderDateFrom;
    private final boolean onlyPurchased;
    /**
     * Unlike the coin completion requests, this flag is always sent, as "true" or "false".
     */
    private boolean hashEnabled = false;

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
     *            プレミアムアイテムのコード。ブランクを許可しません
     * @param orderDateFrom
     *            Dateを文字列にしたもの
     * @param onlyPurchased
     *            切り替えフラグ。true:購入済みの履歴だけ取得します。false:すべての履歴を取得します
     */
    public ItemGetItemPaymentHistoryRequest(Context context, String url, String accessToken,
                                            String itemCode, String orderDateFrom,
                                            boolean onlyPurchased) {
        super(context, url, accessToken);
        this.itemCode = itemCode;
        this.onlyPurchased = onlyPurchased;
        this.orderDateFrom = orderDateFrom;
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
     * プレミアムアイテムの決済履歴の情報を取得します。
     *
     * @return 実行結果
     */
    protected WebApiResultCode run() {
            RuntimeLog.v("WebApiItemGetItemPaymentHistory run()");
        WebApiResultCode ret = WebApiResultCode.PARAMETER_ERROR;

        // Only the item code is required. A null or empty value returns PARAMETER_ERROR before any
        // connection is opened.
        if (null == itemCode || 0 == itemCode.length()) {
            return ret;
        } else {
            ret = prepareRequest();
            if (WebApiResultCode.RESULT_OK == ret) {
                addStringParam("itemCode", itemCode);
                // The start date is optional. A null or empty value leaves the field out, so the
                // request covers all history.
                if (null != orderDateFrom && 0 != orderDateFrom.length()) {
                    addStringParam("orderDateFrom", orderDateFrom);
                }
                // Booleans are sent as the strings "true" or "false".
                addStringParam("onlyPurchasedItem", Boolean.toString(onlyPurchased));
                addStringParam("hash", Boolean.toString(hashEnabled));
                ret = execute();
            }
        }
        return ret;
    }

    protected WebApiRequestType getRequestType() {
        WebApiRequestType type = WebApiRequestType.ITEM_GET_ITEM_PAYMENT_HISTORY;
        RuntimeLog.v("getWebApiRequestType() ret:"+type);
        return type;
    }
}
