/*
 * Fetches the premium item list. It sends no fields beyond the access token that the base
 * prepareRequest() adds, then executes, so it behaves exactly like the base run() but reports its
 * own request type.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * item_getListのリクエストを実行する機能を提供します。
 * 
 */
public class ItemGetListRequest extends WebApiRequestBase {

    /**
     * コンストラクタ
     * 
     * @param context
     *            アプリケーションのContext
     * @param url
     *            リクエストURL
     * @param accessToken
     *            アクセストークン
     */
    public ItemGetListRequest(Context context, String url, String accessToken) {
        super(context, url, accessToken);
    }

    /**
     * プレミアムアイテムの一覧を取得します。
     *
     * @return 実行結果
     */
    protected WebApiResultCode run() {
        RuntimeLog.v("WebApiItemGetList run()");
        // Any preparation failure, such as a blank URL or an empty token, is returned without
        // executing.
        WebApiResultCode ret = prepareRequest();
        if (WebApiResultCode.RESULT_OK == ret) {
            ret = execute();
        }
        return ret;
    }

    protected WebApiRequestType getRequestType() {
        WebApiRequestType type = WebApiRequestType.ITEM_GET_LSIT;
        RuntimeLog.v("getWebApiRequestType() ret:"+type);
        return type;
    }
}
