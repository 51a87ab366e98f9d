/*
 * Requests the coin list for one item and purchase type. run() rejects a blank item code or type,
 * lets the base class open the connection and attach the access token, then posts both values and
 * executes.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * CoinGetListのリクエストを実行する機能を提供します
 * 
 */
public class CoinGetListRequest extends WebApiRequestBase {

    private final String itemCode;
    private final String type;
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
     * @param type
     *            コイン購入方法の種類。ブランクを許可しません
     */
    public CoinGetListRequest(Context context, String url, String accessToken, String itemCode, String type) {
        super(context, url, accessToken);
        this.itemCode = itemCode;
        this.type = type;
    }

    /**
     * コインの一覧を取得します。
     *
     * @return 実行結果
     */
    public WebApiResultCode run() {
        RuntimeLog.v("WebApiCoinGetList run()");
        WebApiResultCode ret = WebApiResultCode.PARAMETER_ERROR;

        // Either value being null or empty returns PARAMETER_ERROR before any connection is
        // opened.
        if (null == itemCode || 0 == itemCode.length()) {
            return ret;
        } else if (null == type || 0 == type.length()) {
            return ret;
        }
        // A non-OK result here, such as ACCESS_TOKEN_ERROR for an empty token, is returned
        // unchanged, and no parameters are added.
        ret = prepareRequest();
        if (WebApiResultCode.RESULT_OK == ret) {
            addStringParam("itemCode", itemCode);
            addStringParam("type", type);
            ret = execute();
        }
        return ret;
    }

    protected WebApiRequestType getRequestType() {
        WebApiRequestType type = WebApiRequestType.COIN_GET_LIST;
        RuntimeLog.v("getWebApiRequestType() ret:"+type);
        return type;
    }
}
