/*
 * Sends a coin purchase completion request using a session cookie rather than an access token. The
 * constructor passes an empty token to the base class and keeps its own context and URL. The
 * overridden prepareRequest() opens the connection without checking the token, and run() then
 * posts the fields and the Cookie header before executing. No field is validated, so null values
 * reach the POST body as given.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnector;

/**
 * Coin_Purchase_Completeのリクエストを実行する機能を提供します。
 * 
 */
public class CoinPurchaseCompleteRequest extends WebApiRequestBase {    
    /**
     * The context and URL are duplicated here because the base class keeps its copies private and
     * the prepareRequest() override needs them.
     */
    private final Context context;
    private final String url;
    private final String appId;
    private final int coinId;
    private final String type;
    private final String settlementNo;
    private final String settlementResult;
    private final String signature;
    private final String sessionKey;

    /**
     * コンストラクタ
     * 
     * @param context
     * @param url
     * @param appId
     * @param coinId
     * @param type
     * @param settlementNo
     * @param settlementResult
     */
    public CoinPurchaseCompleteRequest(Context context, String url,  String appId,
                                int coinId, String type, String settlementNo, String settlementResult,
                                String signature, String sessionKey) {
        // The base class receives an empty access token. Its own prepareRequest() would reject
        // that with ACCESS_TOKEN_ERROR, hence the override below.
        super(context,url,"");
        this.context = context;
        this.url     = url;
        this.appId = appId;
        this.coinId = coinId;
        this.type = type;
        this.settlementNo = settlementNo;
        this.settlementResult = settlementResult;
        this.signature = signature;
        this.sessionKey = sessionKey;
    }

    /**
     * COIN_COMPLETE_PURCHASEをリクエストします。
     *
     * @return 実行結果
     */
    protected WebApiResultCode run() {
        RuntimeLog.v("WebApiCoinPurchaseComplete run()");

        WebApiResultCode ret = prepareRequest();

        if (WebApiResultCode.RESULT_OK == ret) {
            // Unlike the other coin completion requests, no serviceId field is sent.
            addStringParam("appId", appId);
            addIntParam("coinId",   coinId);
            addStringParam("type", type);
            addStringParam("settlementNo", settlementNo);
            addStringParam("settlementResult", settlementResult);
            addStringParam("signature", signature);

            // Only the presence of the session key is logged, masked as ***.
            RuntimeLog.d("run() mSessionKey:" + (null != sessionKey ? "***" : null));
            addHeader("Cookie:"+ sessionKey);
            
			ret = execute();
        }
        return ret;
    }

    @Override
    public WebApiResultCode prepareRequest() {
        WebApiResultCode ret = WebApiResultCode.OTHER_ERROR;
        if (null == url || 0 == url.length()) {
            ret = WebApiResultCode.PARAMETER_ERROR;
        } else {
        	
            HttpConnector client = new HttpConnector(0);
            client.setTag(-1);
            client.setContext(context);
            client.setTimeouts(5000, 10000);

            
            if (0 != client.open(url, 0, 2, 0)) {
                ret = WebApiResultCode.PARAMETER_ERROR;
            } else {
                setClient(client);
                ret = WebApiResultCode.RESULT_OK;
            }
        }
        return ret;
    }

    protected WebApiRequestType getRequestType() {
        WebApiRequestType type = WebApiRequestType.COIN_PURCHASE_COMPLETE;
        RuntimeLog.v("getWebApiRequestType() ret:"+type);
        return type;
    }
}
