/*
 * Fetches the information for one premium item. run() rejects a blank item code, lets the base
 * class open the connection and add the access token, posts the itemCode field, and executes.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * item_getInfoのリクエストを実行する機能を提供します。
 * 
 */
public class ItemGetInfoRequest extends WebApiRequestBase {

    private final String itemCode;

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
     */
    public ItemGetInfoRequest(
            Context context, String url, String accessToken, String itemCode) {
        super(context, url, accessToken);
        this.itemCode = itemCode;
    }

    /**
     * プレミアムアイテムの情報を取得します。
     *
     * @return 実行結果
     */
    protected WebApiResultCode run() {
        RuntimeLog.v("WebApiItemGetInfo run()");
        WebApiResultCode ret = WebApiResultCode.PARAMETER_ERROR;
        // A null or empty item code returns PARAMETER_ERROR without opening a connection.
        if (null == itemCode || 0 == itemCode.length()) {
            return ret;
        } else {
            ret = prepareRequest();
            // If preparation fails, for example with ACCESS_TOKEN_ERROR for an empty token, that
            // code is returned and execute() is not called.
            if (WebApiResultCode.RESULT_OK == ret) {
                addStringParam("itemCode", itemCode);
                ret = execute();
            }
        }
        return ret;
    }

    protected WebApiRequestType getRequestType() {
        WebApiRequestType type = WebApiRequestType.ITEM_GET_INFO;
        RuntimeLog.v("getWebApiRequestType() ret:"+type);
        return type;
    }
}
