/*
 * Wraps each store web API endpoint in a static synchronized method. Each method builds a request
 * object whose URL is ServiceUrls.getStoreUrl() with a fixed path appended, checks connectivity,
 * calls run(), and turns the outcome into a WebApiResult subclass: JsonResult for JSON endpoints
 * and XmlResult for the two XML endpoints. Every result starts as RESULT_OK and is only
 * overwritten on failure, in this order: by NETWORK_NOT_CONNECTED before sending, by
 * applyResultCode when run() reports a non-OK code, or by a JSON or XML parse outcome when it
 * reports OK. All public methods lock the same class monitor, so at most one call runs at a time
 * across the whole class, and a slow request blocks every other caller here.
 */
package com.norratro.webapi;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norratro.purchase.AmazonPurchaseActivity;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceQuery;

import org.json.JSONException;

/**
 * WebApi ユーザー向け I/F実装.
 *
 */
public class WebApiImpl
{

    /**
     * WebAPI実装 結果コード
     *
     */
    public enum WebApiImplResultCode
    {
        /**
         * 正常
         */
        RESULT_OK,

        /**
         * HTTPクライアントエラー
         */
        HTTP_CLIENT_ERROR,

        /**
         * HTTPサーバエラー
         */
        HTTP_SERVER_ERROR,

        /**
         * それ以外のHTTP応答
         */
        HTTP_OTHER_RESPONSE_CODE,

        /**
         * 正常に処理できなかった
         */
        PARAMETER_ERROR,

        /**
         * アクセストークンがない、または不正
         */
        ACCESS_TOKEN_ERROR,

        /**
         * Json結果のエラー
         */
        JSON_RESULT_ERROR,

        /**
         * その他のJson系エラー
         */
        JSON_ERROR_OTHERS,

        /**
         * XML解析エラー
         */
        XML_PARSE_ERROR,

        /**
         * ネットワークに接続されていない.
         */
        NETWORK_NOT_CONNECTED,

        /**
         * その他エラー
         */
        OTHER_ERROR;

        /**
         * インデックスから列挙値を生成します.
         * 
         * @param value
         *            列挙の値のインデックス
         * @return 列挙値, 不正なインデックスの場合、OTHER_ERRORを返します.
         */
        public static WebApiImplResultCode fromIndex(final int value)
        {
            // values() returns the constants in declaration order, so an index is an ordinal: 0
            // gives RESULT_OK, 9 gives NETWORK_NOT_CONNECTED and 10 gives OTHER_ERROR. Reordering
            // or inserting constants changes what any stored index decodes to.
            final WebApiImplResultCode[] values = WebApiImplResultCode.values();

            // The lower and upper bounds are both checked, so negative values and values past the
            // last ordinal never reach the array access and cannot throw.
            if (value >= 0 && value < values.length)
            {
                return values[value];
            }

            // Out-of-range input falls back to OTHER_ERROR rather than throwing. For example, -1
            // and 11 both land here, because there are 11 constants (ordinals 0 to 10).
            return OTHER_ERROR;
        }

    }

    /**
     * WebAPI実装 基本情報.
     *
     */
    public static class WebApiResult
    {

        /**
         * This is null until it is set, but every public method in this class sets it to RESULT_OK
         * immediately after creating the result, so callers receive a non-null code.
         */
        private WebApiImplResultCode resultCode;
        /**
         * This is copied from the request object before the network check, so even an offline
         * result records which endpoint was attempted.
         */
        private WebApiRequestBase.WebApiRequestType requestType;
        /**
         * This stays at the int default 0 when the connectivity check fails, because
         * setHttpResponseCode is only reached after run(). applyResultCode reads it to tell a
         * status of -1 apart from other codes.
         */
        private int httpResponseCode;
        /**
         * This is only filled on the RESULT_OK path, so it is null for offline results and for any
         * non-OK request code.
         */
        private String body;

        /**
         * インスタンス生成します.
         */
        public WebApiResult()
        {
        }

        /**
         * 結果コードを取得します.
         *
         * @return 結果コード
         */
        public WebApiImplResultCode getResultCode()
        {
            return resultCode;
        }

        /**
         * 結果コードを設定します.
         *
         * @param resultCode
         *            結果コード
         */
        public void setResultCode(final WebApiImplResultCode resultCode)
        {
            this.resultCode = resultCode;
        }

        /**
         * HTTP応答コードを取得します.
         *
         * @return HTTP応答コード
         */
        public int getHttpResponseCode()
        {
            return httpResponseCode;
        }

        /**
         * HTTP応答コードを設定します.
         *
         * @param httpResponseCode
         *            HTTP応答コード
         */
        public void setHttpResponseCode(final int httpResponseCode)
        {
            this.httpResponseCode = httpResponseCode;
        }

        /**
         * HTTP応答ボディ文字列を取得します.
         *
         * @return HTTP応答ボディ文字列
         */
        public String getBody()
        {
            return body;
        }

        /**
         * HTTP応答ボディ文字列をセットします.
         *
         * @param body
         *            HTTP応答ボディ文字列
         */
        public void setBody(final String body)
        {
            this.body = body;
        }

        /** リクエストタイプを取得します. */
        public WebApiRequestBase.WebApiRequestType getRequestType() {
            return requestType;
        }

        /** リクエストタイプをセットします. */
        public void setRequestType(final WebApiRequestBase.WebApiRequestType requestType) {
            this.requestType = requestType;
        }
    }

    /**
     * JSON結果
     *
     */
    public static class JsonResult extends WebApiResult {

        /**
         * This is set from the response object built on the RESULT_OK path. It remains null if the
         * constructor throws JSONException. If isSuccess() is false, it holds the unparsed
         * response object.
         */
        private JsonResponse2 jsonResult;
        /**
         * This defaults to an empty string instead of null. It is overwritten only when the server
         * reports failure (JSON_RESULT_ERROR); a JSONException leaves it empty.
         */
        private String errorMessage = "";

        /**
         * インスタンス生成します.
         */
        public JsonResult()
        {
            super();
        }

        /**
         * JSON結果を取得します.
         *
         * @return JSON結果
         */
        public JsonResponse2 getJsonResult()
        {
            return jsonResult;
        }

        /**
         * JSON結果をセットします.
         *
         * @param jsonResult
         *            JSON結果
         */
        public void setJsonResult(final JsonResponse2 jsonResult)
        {
            this.jsonResult = jsonResult;
        }

        /**
         * エラーメッセージ文字列を取得します.
         *
         * @return エラーメッセージ文字列
         */
        public String getErrorMessage()
        {
            return errorMessage;
        }

        /**
         * エラーメッセージ文字列をセットします.
         *
         * @param errorMessage
         *            エラーメッセージ文字列
         */
        public void setErrorMessage(final String errorMessage)
        {
            this.errorMessage = errorMessage;
        }

    }

    /**
     * XML結果
     *
     */
    public static class XmlResult extends WebApiResult {

        /**
         * This is assigned before parse() is attempted, so after an XML_PARSE_ERROR it still holds
         * the response object that failed to parse.
         */
        private ResponseBase xmlResult;


        /**
         * インスタンス生成します.
         */
        public XmlResult()
        {
            super();
        }

        /**
         * XML結果を取得します.
         *
         * @return XML結果
         */
        public ResponseBase getXmlResult() {
            return xmlResult;
        }

        /**
         * XML結果をセットします.
         *
         * @param xmlResult
         *            XML結果
         */
        public void setXmlResult(ResponseBase xmlResult) {
            this.xmlResult = xmlResult;
        }

    }

    /**
     * アイテムリスト取得.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult getItemList(final Context context, final String accessToken)
    {
    	// The background restore is started first, even when the connectivity check below then
    	// returns NETWORK_NOT_CONNECTED. Only this method and getUserCoinBalance make this call.
    	AmazonPurchaseActivity.startRestoreInBackground(context);

        // The endpoint path is appended to the base URL with no separator inserted, so the value
        // from ServiceUrls.getStoreUrl() decides whether the two join correctly.
        final ItemGetListRequest request = new ItemGetListRequest(context, ServiceUrls.getStoreUrl() + "game/1.0.0/api/item.getList", accessToken);

        // The result is created optimistically. Each later step only overwrites the code on
        // failure, so if nothing fails, RESULT_OK is what the caller sees.
        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Connectivity is checked after the request object exists but before run(). On this early
        // return the HTTP code stays 0, the body stays null and jsonResult stays null.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runItemGetList(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // run() returns a request-level code. The HTTP status is copied straight away whatever
        // that code is, because applyResultCode needs it to detect the -1 case.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runItemGetList(): http response code= " + jsonResult.getHttpResponseCode());
        // Only RESULT_OK reads and parses the body. Every other request code is translated by
        // applyResultCode, and body and jsonResult stay null on that path.
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runItemGetList(): " + jsonResult.getBody());
                // The response constructor takes the raw body string. A JSONException here, or
                // from parseResult below, is caught and becomes JSON_ERROR_OTHERS.
                jsonResult.setJsonResult(new ItemGetListResponse(jsonResult.getBody()));
                // isSuccess() decides the branch: on success the detailed fields are parsed,
                // otherwise the server's error message is copied and the code becomes
                // JSON_RESULT_ERROR.
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // The exception is dropped without logging its message. The caller only sees
                // JSON_ERROR_OTHERS, with errorMessage still empty and possibly a null jsonResult.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runItemGetList(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * アイテム情報取得.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            アイテムコード
     * @return JsonResultインスタンス
     */
	public static synchronized JsonResult getItemInfo(final Context context, final String accessToken, final String itemCode)
	{
		// This follows the same flow as getItemList, except that itemCode goes to the request
		// constructor and no background restore is started.
		final ItemGetInfoRequest request = new ItemGetInfoRequest(context, ServiceUrls.getStoreUrl() + "game/1.0.0/api/item.getInfo", accessToken,
				itemCode);

		final JsonResult jsonResult = new JsonResult();
		jsonResult.setRequestType(request.getRequestType());
		jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

		// When offline, this returns before run(), so the result carries only the request type and
		// NETWORK_NOT_CONNECTED.
		if (!isNetworkConnected(context))
		{
			jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			RuntimeLog.debug("runItemGetInfo(): result code= " + jsonResult.getResultCode());
			return jsonResult;
		}

		// The status code is stored before branching, so an HTTP client or server error still
		// exposes the numeric code to the caller.
		WebApiRequestBase.WebApiResultCode ret = request.run();
		jsonResult.setHttpResponseCode(request.getStatusCode());
		RuntimeLog.debug("runItemGetInfo(): http response code= " + jsonResult.getHttpResponseCode());
		switch (ret)
		{
		case RESULT_OK:
			jsonResult.setBody(request.getResponseBody());
			try
			{
				RuntimeLog.debug("runItemGetInfo(): " + jsonResult.getBody());
				// The body is parsed as ItemGetInfoResponse. parseResult is only reached when the
				// server reports success.
				jsonResult.setJsonResult(new ItemGetInfoResponse(jsonResult.getBody()));
				if (jsonResult.getJsonResult().isSuccess())
				{
					jsonResult.getJsonResult().parseResult();
				}
				else
				{
					// A server-side failure keeps the parsed response object in jsonResult as well
					// as copying its message, so callers can inspect both.
					jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
					jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
				}
			}
			catch (JSONException e)
			{
				// Both malformed JSON and a failure inside parseResult end up here with the same
				// code.
				jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;
		default:
			applyResultCode(ret, jsonResult);
			break;
		}
		RuntimeLog.debug("runItemGetInfo(): result code= " + jsonResult.getResultCode());
		return jsonResult;
	}

    /**
     * コイン残高取得.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult getUserCoinBalance(final Context context, final String accessToken)
    {
        // As in getItemList, the background restore is triggered before the request is even built,
        // and whether or not a network is available.
        AmazonPurchaseActivity.startRestoreInBackground(context);

        // The balance request needs only the access token. The URL is again the store base with
        // the path appended directly.
        final WebApiUserGetCoinBalance request = new WebApiUserGetCoinBalance(context, ServiceUrls.getStoreUrl() + "game/1.0.0/api/user.getCoinBalance",
                accessToken);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline check follows the restore call, so going offline still kicks off the restore
        // but skips the balance request.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runUserGetCoinBalance(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // After run(), the HTTP status is always recorded, including for non-OK codes that
        // applyResultCode maps below.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runUserGetCoinBalance(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runUserGetCoinBalance(): " + jsonResult.getBody());
                // BalanceResponse parses the body. On success parseResult fills its fields, and
                // callers must read them through getJsonResult().
                jsonResult.setJsonResult(new BalanceResponse(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // A JSON failure leaves the result code as JSON_ERROR_OTHERS and errorMessage
                // empty.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runUserGetCoinBalance(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * コイン購入開始.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            アイテムコード
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult startCoinPurchase(final Context context, final String accessToken, final String itemCode)
    {
        // This builds the coin purchase start request from the access token and item code. Unlike
        // the later completion calls, no hash or delay flag is set.
        final WebApiPurchaseCoinPurchaseStart request = new WebApiPurchaseCoinPurchaseStart(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/purchase.coinPurchaseStart", accessToken, itemCode);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns before the request is sent. The caller gets
        // NETWORK_NOT_CONNECTED with an HTTP code of 0.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runPurchaseCoinPurchaseStart(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // run() produces the request-level code used by the switch below. The HTTP status is
        // stored first.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runPurchaseCoinPurchaseStart(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runPurchaseCoinPurchaseStart(): " + jsonResult.getBody());
                // CoinPurchaseStartResponse parses the body, and parseResult only runs when
                // isSuccess() reports true.
                jsonResult.setJsonResult(new CoinPurchaseStartResponse(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Parse failures are reduced to JSON_ERROR_OTHERS; the body is still available
                // through getBody() for diagnosis.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runPurchaseCoinPurchaseStart(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * ペイメントID取得.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            アイテムコード
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult getItemPaymentId(final Context context, final String accessToken, final String itemCode)
    {
        // This builds the payment ID request from the token and item code.
        final WebApiItemGetPaymentId request = new WebApiItemGetPaymentId(context, ServiceUrls.getStoreUrl() + "game/1.0.0/api/item.getPaymentId",
                accessToken, itemCode);
        // Hashing is switched on before run(). It must be set before the request is executed for
        // it to affect what is sent.
        request.setHashEnabled(true);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The connectivity check comes after hashing is configured. An offline return leaves the
        // configured request unused.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runItemGetPaymentId(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The status is copied from the request before the result code is decided.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runItemGetPaymentId(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runItemGetPaymentId(): " + jsonResult.getBody());
                // The body of this endpoint is parsed with AccessTokenResult, and on success
                // parseResult fills its fields.
                jsonResult.setJsonResult(new AccessTokenResult(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // A JSON failure sets JSON_ERROR_OTHERS; errorMessage remains the empty default.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runItemGetPaymentId(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * アイテム購入完了.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            アイテムコード
     * @param paymentId
     *            ペイメントID
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completeItemPurchase(final Context context, final String accessToken, final String itemCode, final String paymentId)
    {
        // This builds the item purchase completion request from the token, item code and payment
        // ID, the latter typically obtained from getItemPaymentId.
        final WebApiPurchaseItemPurchaseComplete request = new WebApiPurchaseItemPurchaseComplete(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/purchase.itemPurchaseComplete", accessToken, itemCode, paymentId);
        // Hashing is enabled before run(), as for the other purchase completion and payment-ID
        // calls.
        request.setHashEnabled(true);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns NETWORK_NOT_CONNECTED without sending the completion request.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runPurchaseItemPurchaseComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // run() executes the completion request, and its HTTP status is recorded unconditionally.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runPurchaseItemPurchaseComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runPurchaseItemPurchaseComplete(): " + jsonResult.getBody());
                // ItemPurchaseCompleteResponse parses the body. parseResult runs only for a
                // successful server result.
                jsonResult.setJsonResult(new ItemPurchaseCompleteResponse(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON or a parseResult failure becomes JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runPurchaseItemPurchaseComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * 購入オプション取得.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult getPurchaseOptions(final Context context, final String accessToken)
    {
        // This builds the purchase options request, which takes only the access token.
        final WebApiPurchaseGetOptions request = new WebApiPurchaseGetOptions(context, ServiceUrls.getStoreUrl() + "game/1.0.0/api/purchase.getOptions",
                accessToken);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline early return skips run(), leaving the HTTP code at 0.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runPurchaseGetOptions(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The request code drives the switch below, and the status code is stored first for
        // applyResultCode.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runPurchaseGetOptions(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runPurchaseGetOptions(): " + jsonResult.getBody());
                // PurchaseOptionsResponse parses the body and, on success, parseResult extracts
                // its content.
                jsonResult.setJsonResult(new PurchaseOptionsResponse(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // A JSON failure sets JSON_ERROR_OTHERS with no error message.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runPurchaseGetOptions(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * コインリスト取得.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            アイテムコード
     * @param type
     *            決済サービス種別
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult getCoinList(final Context context, final String accessToken, final String itemCode, final String type)
    {
        // The coin list request also passes type (the payment service kind) along with the token
        // and item code.
        final CoinGetListRequest request = new CoinGetListRequest(context, ServiceUrls.getStoreUrl() + "game/1.0.0/api/coin.getList", accessToken, itemCode, type);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns before run(); only the request type and result code are set.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runCoinGetList(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The HTTP status is copied whether or not run() reports success.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runCoinGetList(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runCoinGetList(): " + jsonResult.getBody());
                // CoinListResponse parses the body; parseResult is called only on a successful
                // server result.
                jsonResult.setJsonResult(new CoinListResponse(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Parse exceptions are collapsed into JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runCoinGetList(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * アイテム決済完了.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            アイテムコード
     * @param coinId
     *            コインID
     * @param paymentId
     *            ペイメントID
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param delayResult
     *            遅延応答
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completeItemCoinPurchase(final Context context, final String accessToken, final String itemCode, final int coinId,
            final String paymentId, final String type, final String settlementNo, final String settlementResult, String signature,
            boolean delayResult)
    {
        // The request gets the identifying fields through its constructor; settlementResult and
        // signature are applied separately below.
        final WebApiPurchaseItemCoinPurchaseComplete request = new WebApiPurchaseItemCoinPurchaseComplete(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/purchase.itemCoinPurchaseComplete", accessToken, itemCode, coinId, paymentId, type, settlementNo);
        // Hashing and the delay flag are configured before run(). The delay flag is passed through
        // unconditionally, including false.
        request.setHashEnabled(true);
        request.setDelayed(delayResult);

        // settlementResult is only set when it is non-null and non-empty. For null or "" the
        // request keeps whatever value its constructor gave it.
        if (settlementResult != null && settlementResult.length() != 0)
        {
            request.setSettlementResult(settlementResult);
        }

        // The same non-empty rule applies to the signature, so an empty string is never forwarded.
        if (signature != null && signature.length() != 0)
        {
            request.setSignature(signature);
        }

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The connectivity check runs only after all request setters, so the offline path has
        // still configured the request fully.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runPurchaseItemCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The HTTP status is recorded before the switch so applyResultCode can recognise -1.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runPurchaseItemCoinPurchaseComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runPurchaseItemCoinPurchaseComplete(): " + jsonResult.getBody());
                // Unlike the list and info calls, this parses with the generic WebApiJsonResponse
                // and never calls parseResult. Only the success flag and error message are used.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                // A successful completion leaves the code at RESULT_OK with no further parsing.
                // Only a reported failure changes it.
                if (!jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON still becomes JSON_ERROR_OTHERS, even though no detail parsing is
                // done.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runPurchaseItemCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * アイテム購入済みか確認.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param paymentId
     *            ペイメントID
     * @return XmlResultインスタンス
     */
    public static synchronized XmlResult isItemPurchased(final Context context, final String accessToken, final String paymentId)
    {
        // This is one of the two XML endpoints. It returns an XmlResult whose xmlResult is a
        // ResponseBase rather than a JSON response.
        final WebApiItemIsPurchased request = new WebApiItemIsPurchased(context, ServiceUrls.getStoreUrl() + "game/1.0.0/api/item.isPurchased", accessToken,
                paymentId);
        // Hashing is enabled before the request runs.
        request.setHashEnabled(true);

        final XmlResult xmlResult = new XmlResult();
        xmlResult.setRequestType(request.getRequestType());
        xmlResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns NETWORK_NOT_CONNECTED before run(), leaving body and
        // xmlResult null.
        if (!isNetworkConnected(context))
        {
            xmlResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runItemIsPurchased(): result code= " + xmlResult.getResultCode());
            return xmlResult;
        }

        // The request code is stored in a final local here, but it is used just as in the JSON
        // methods.
        final WebApiRequestBase.WebApiResultCode ret = request.run();
        xmlResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runItemIsPurchased(): http response code= " + xmlResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            xmlResult.setBody(request.getResponseBody());
            // The response object is constructed outside the try, so anything its constructor
            // throws reaches the caller. Only exceptions from parse() are mapped to
            // XML_PARSE_ERROR.
            xmlResult.setXmlResult(new ItemPurchasedResponse(xmlResult.getBody()));
            try
            {
                // Any Exception from parse(), runtime ones included, becomes XML_PARSE_ERROR.
                // There is no server success flag check on this path.
                xmlResult.getXmlResult().parse();
            }
            catch (Exception e)
            {
                xmlResult.setResultCode(WebApiImplResultCode.XML_PARSE_ERROR);
            }
            break;
        default:
            applyResultCode(ret, xmlResult);
            break;
        }
        RuntimeLog.debug("runItemIsPurchased(): result code= " + xmlResult.getResultCode());
        return xmlResult;
    }

    /**
     * アイテム購入履歴取得.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            アイテムコード
     * @param orderDateFrom
     *            注文開始日
     * @param onlyPurchased
     *            購入済みのみ取得するか
     * @return XmlResultインスタンス
     */
    public static synchronized XmlResult getItemPaymentHistory(final Context context, final String accessToken, final String itemCode, final String orderDateFrom,
            final boolean onlyPurchased)
    {
        // The payment history request carries itemCode, orderDateFrom and the onlyPurchased flag
        // alongside the token.
        final ItemGetItemPaymentHistoryRequest request = new ItemGetItemPaymentHistoryRequest(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/item.getItemPaymentHistory", accessToken, itemCode, orderDateFrom, onlyPurchased);
        // On this request type, hashing is turned on through setHash rather than setHashEnabled.
        request.setHash(true);

        final XmlResult xmlResult = new XmlResult();
        xmlResult.setRequestType(request.getRequestType());
        xmlResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline early return skips run() and parsing entirely.
        if (!isNetworkConnected(context))
        {
            xmlResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runItemGetItemPaymentHistory(): result code= " + xmlResult.getResultCode());
            return xmlResult;
        }

        // The HTTP status is copied before the result code is decided.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        xmlResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runItemGetItemPaymentHistory(): http response code= " + xmlResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            xmlResult.setBody(request.getResponseBody());
            // ItemOrderListResponse wraps the body. As in isItemPurchased, its construction is
            // outside the try, so only parse() failures become XML_PARSE_ERROR.
            xmlResult.setXmlResult(new ItemOrderListResponse(xmlResult.getBody()));
            try
            {
                xmlResult.getXmlResult().parse();
            }
            catch (Exception e)
            {
                // Any parse exception is mapped to XML_PARSE_ERROR, and xmlResult still references
                // the response object.
                xmlResult.setResultCode(WebApiImplResultCode.XML_PARSE_ERROR);
            }
            break;
        default:
            applyResultCode(ret, xmlResult);
            break;
        }
        RuntimeLog.debug("runItemGetItemPaymentHistory(): result code= " + xmlResult.getResultCode());
        return xmlResult;
    }

    /**
     * コイン決済完了.
     *
     * @param context
     *            コンテキスト
     * @param appId
     *            アプリID
     * @param coinId
     *            コインID
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param sessionKey
     *            セッションキー
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completeCoinPurchase(final Context context, final String appId, final int coinId, final String type,
            final String settlementNo, final String settlementResult, String signature, final String sessionKey)
    {
        // This identifies the caller by appId and sessionKey instead of an access token.
        // settlementResult and signature go straight into the constructor with no empty check, and
        // no hash flag is set.
        final CoinPurchaseCompleteRequest request = new CoinPurchaseCompleteRequest(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/coin.purchaseComplete", appId, coinId, type, settlementNo, settlementResult, signature, sessionKey);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Connectivity is checked only after the request object is built; when offline, nothing is
        // sent.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // run() sends the completion, and its HTTP status is always recorded.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runCoinPurchaseComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runCoinPurchaseComplete(): " + jsonResult.getBody());
                // The body is parsed as the generic WebApiJsonResponse, and only its success flag
                // and error message are consulted.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                if (!jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // A malformed body gives JSON_ERROR_OTHERS with an empty errorMessage.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * コイン購入完了.
     *
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param coinId
     *            コインID
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param delayResult
     *            遅延結果
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completePurchaseCoin(final Context context, final String accessToken, final int coinId, final String type,
            final String settlementNo, final String settlementResult, final String signature, boolean delayResult)
    {
        // The constructor takes the token, coin, type and settlement number; the remaining fields
        // are applied through setters.
        final WebApiPurchaseCoinPurchaseComplete request = new WebApiPurchaseCoinPurchaseComplete(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/purchase.coinPurchaseComplete", accessToken, coinId, type, settlementNo);
        // settlementResult, the delay flag and the signature are set unconditionally here, so null
        // or empty values are passed on as given, unlike in completeItemCoinPurchase.
        request.setSettlementResult(settlementResult);
        request.setDelayed(delayResult);
        request.setSignature(signature);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns before run(), after the request has been configured.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runPurchaseCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The status code is stored first because applyResultCode inspects it for -1.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runPurchaseCoinPurchaseComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runPurchaseCoinPurchaseComplete(): " + jsonResult.getBody());
                // Only the success flag of WebApiJsonResponse is checked; parseResult is not
                // called on success.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                if (!jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON is reported as JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runPurchaseCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * V3購入用アプリキー取得.
     * 
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param appId
     *            アプリID
     * @param useSessionKey
     *            セッションキーを使用するか
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult getV3AppKey(final Context context, final String accessToken, final String appId, final boolean useSessionKey)
    {
        // useSessionKey is passed to the request along with appId and the token.
        final WebApiV3PurchaseGetInappKey request = new WebApiV3PurchaseGetInappKey(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/v3.purchase.getInAppKey", accessToken, appId, useSessionKey);

        JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline path returns before run(), with an HTTP code of 0.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runV3PurchaseGetAppKey(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // run() is followed immediately by copying the status code, whatever the outcome.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runV3PurchaseGetAppKey(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runV3PurchaseGetAppKey(): " + jsonResult.getBody());
                // V3AppKeyResponse parses the body, and on success parseResult extracts its fields
                // for the caller.
                jsonResult.setJsonResult(new V3AppKeyResponse(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // A JSON failure gives JSON_ERROR_OTHERS without a message.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runV3PurchaseGetAppKey(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * V3決済登録
     * 
     * @param context
     *            コンテキスト
     * @param sessionKey
     *            セッションキー
     * @param purchaseToken
     *            購入トークン
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param appId
     *            アプリID
     * @param useSessionKey
     *            セッションキーを使用するか
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult registerV3PurchaseInfo(final Context context, final String sessionKey, final String purchaseToken, final String type,
            final String settlementNo, final String settlementResult, final String signature, final String appId, final boolean useSessionKey)
    {
        // This registers purchase information using sessionKey and purchaseToken rather than an
        // access token. All settlement fields go through the constructor.
        final WebApiV3PurchaseRegistPurchaseInfo request = new WebApiV3PurchaseRegistPurchaseInfo(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/v3.purchase.registPurchaseInfo", sessionKey, purchaseToken, type, settlementNo, settlementResult, signature, appId,
                useSessionKey);

        JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns before the registration is sent.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runV3PurchaseRegistPurchaseInfo(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The HTTP status is recorded before the switch.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runV3PurchaseRegistPurchaseInfo(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runV3PurchaseRegistPurchaseInfo(): " + jsonResult.getBody());
                // The body is parsed with JsonResponse, and parseResult is invoked only when the
                // server reports success.
                jsonResult.setJsonResult(new JsonResponse(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Parse exceptions become JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runV3PurchaseRegistPurchaseInfo(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * v3アイテム決済完了.
     * 
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            アイテムコード
     * @param coinId
     *            コインID
     * @param paymentId
     *            ペイメントID
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param purchaseToken
     *            購入トークン
     * @param delayResult
     *            遅延応答
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completeV3ItemCoinPurchase(final Context context, final String accessToken, final String itemCode, final int coinId,
            final String paymentId, final String type, final String settlementNo, final String settlementResult, String signature,
            final String purchaseToken, boolean delayResult)
    {
        // The signature and purchaseToken are passed to the constructor. A non-empty signature is
        // also applied again through setSignature below.
        final WebApiV3PurchaseItemCoinPurchaseComplete request = new WebApiV3PurchaseItemCoinPurchaseComplete(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/v3.purchase.itemCoinPurchaseComplete", accessToken, itemCode, coinId, paymentId, type, settlementNo, signature,
                purchaseToken);
        // Hashing and the delay flag are configured before the optional fields and before run().
        request.setHashEnabled(true);
        request.setDelayed(delayResult);

        // settlementResult is forwarded only when non-null and non-empty.
        if (settlementResult != null && settlementResult.length() != 0)
        {
            request.setSettlementResult(settlementResult);
        }

        // The setter only applies a non-empty signature; a null or empty one leaves whatever the
        // constructor stored.
        if (signature != null && signature.length() != 0)
        {
            request.setSignature(signature);
        }

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline check follows all configuration, so an offline call still builds a complete
        // request and then discards it.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runV3PurchaseItemCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The status code is copied right after run().
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runV3PurchaseItemCoinPurchaseComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runV3PurchaseItemCoinPurchaseComplete(): " + jsonResult.getBody());
                // Only success or failure is read from WebApiJsonResponse; parseResult is not
                // called.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                if (!jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON becomes JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runV3PurchaseItemCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * v3コイン決済完了.
     * 
     * @param context
     *            コンテキスト
     * @param appId
     *            アプリID
     * @param coinId
     *            コインID
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param purchaseToken
     *            購入トークン
     * @param sessionKey
     *            セッションキー
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completeV3CoinPurchase(final Context context, final String appId, final int coinId, final String type,
            final String settlementNo, final String settlementResult, String signature, final String purchaseToken, final String sessionKey)
    {
        // This identifies the caller by appId and sessionKey, and also passes purchaseToken. Every
        // field goes through the constructor with no empty checks.
        final WebApiCoinPurchaseComplete request = new WebApiCoinPurchaseComplete(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/v3.coin.purchaseComplete", appId, coinId, type, settlementNo, settlementResult, signature, purchaseToken,
                sessionKey);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns NETWORK_NOT_CONNECTED before run().
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The HTTP status is recorded before applyResultCode may need it.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runV3CoinPurchaseComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runV3CoinPurchaseComplete(): " + jsonResult.getBody());
                // The body is parsed as WebApiJsonResponse, and only a reported failure changes
                // the result code.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                if (!jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // A JSON parse failure gives JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runV3CoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * v3コイン購入完了.
     * 
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param coinId
     *            コインID
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param purchaseToken
     *            購入トークン
     * @param delayResult
     *            遅延結果
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completeV3PurchaseCoin(final Context context, final String accessToken, final int coinId, final String type,
            final String settlementNo, final String settlementResult, final String signature, final String purchaseToken,
            boolean delayResult)
    {
        // The constructor takes the core fields; the rest are set through the four setters below.
        final WebApiV3PurchaseCoinPurchaseComplete request = new WebApiV3PurchaseCoinPurchaseComplete(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/v3.purchase.coinPurchaseComplete", accessToken, coinId, type, settlementNo);
        // settlementResult, the delay flag, the signature and purchaseToken are all set
        // unconditionally, so nulls are passed to the request as given.
        request.setSettlementResult(settlementResult);
        request.setDelayed(delayResult);
        request.setSignature(signature);
        request.setPurchaseToken(purchaseToken);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline early return happens after the setters and before run().
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runV3PurchaseCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The status is copied from the request before the switch decides the code.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runV3PurchaseCoinPurchaseComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runV3PurchaseCoinPurchaseComplete(): " + jsonResult.getBody());
                // Only isSuccess() and the error message of WebApiJsonResponse are used.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                if (!jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON becomes JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runPurchaseCoinPurchaseComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * v3購入エラー登録.
     * 
     * @param context
     *            コンテキスト
     * @param sessionKey
     *            セッションキー
     * @param purchaseToken
     *            購入トークン
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param consumeResult
     *            消費結果
     * @param appId
     *            アプリID
     * @param useSessionKey
     *            セッションキーを使用するか
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult consumeV3PurchaseError(final Context context, final String sessionKey, final String purchaseToken, final String type,
            final String settlementNo, final String settlementResult, final String signature, final int consumeResult, final String appId, final boolean useSessionKey)
    {
        // This reports a consume failure: consumeResult is an int passed with the session key, the
        // purchase token, the settlement fields, appId and useSessionKey.
        final WebApiV3PurchaseConsumeRegistPurchaseInfo request = new WebApiV3PurchaseConsumeRegistPurchaseInfo(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/v3.purchase.consumePurchaseError", sessionKey, purchaseToken, type, settlementNo, settlementResult, signature,
                consumeResult, appId, useSessionKey);

        JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns before the error report is sent.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runV3PurchaseConsumePurchaseError(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The HTTP status is stored before the result code is decided.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runV3PurchaseConsumePurchaseError(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runV3PurchaseConsumePurchaseError(): " + jsonResult.getBody());
                // Unlike the other WebApiJsonResponse callers here, this one also calls
                // parseResult when the server reports success.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // A failure in either the constructor or parseResult becomes JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runV3PurchaseRegistPurchaseInfo(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * マイカード利用登録
     * 
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param appId
     *            アプリID
     * @param coinId
     *            コインID
     * @param useSessionKey
     *            セッションキーを使用するか
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult registerMyCard(final Context context, final String accessToken, final String appId, final int coinId, final boolean useSessionKey)
    {
        // replace binds tighter than +, so the placeholders are substituted in the path literal
        // only, then the base URL is prepended. For example, appId "A1" and coinId 5 give base +
        // "game/1.0.0/api/mycard/register/A1/5". A null appId makes String.replace throw
        // NullPointerException before any result is built.
        final WebApiMycardRegister request = new WebApiMycardRegister(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/api/mycard/register/{appId}/{coinId}".replace("{appId}", appId).replace("{coinId}", Integer.toString(coinId)), accessToken, useSessionKey);

        JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Connectivity is checked only after the URL has been formatted and the request built.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runMyCardRegister(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The status code is copied immediately after run().
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runMyCardRegister(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runMyCardRegister(): " + jsonResult.getBody());
                // MyCardRegisterResponse parses the body, and on success parseResult fills its
                // fields.
                jsonResult.setJsonResult(new MyCardRegisterResponse(jsonResult.getBody()));
                if (jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.getJsonResult().parseResult();
                }
                else
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Parse exceptions are reported as JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runMyCardRegister(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * アマゾンIAP V2 アイテムコイン決済完了.
     * 
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param itemCode
     *            アイテムコード
     * @param coinId
     *            コインID
     * @param paymentId
     *            ペイメントID
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param delayResult
     *            遅延応答
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completeAmazonIapV2ItemCoin(final Context context, final String accessToken, final String itemCode, final int coinId,
            final String paymentId, final String type, final String settlementNo, final String settlementResult, String signature,
            boolean delayResult)
    {
        // The path sits under rest/purchase/console rather than api. The signature is passed to
        // the constructor, and a non-empty one is also applied again below.
        final AmazonIapV2ItemCoinCompleteRequest request = new AmazonIapV2ItemCoinCompleteRequest(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/rest/purchase/console/amazon2/itemcoin/complete", accessToken, itemCode, coinId, paymentId, type, settlementNo, signature);
        // This request type uses setHash and setDelay rather than the setHashEnabled and
        // setDelayed names used by the api endpoints.
        request.setHash(true);
        request.setDelay(delayResult);

        // settlementResult is applied only when it is non-null and non-empty.
        if (settlementResult != null && settlementResult.length() != 0)
        {
            request.setSettlementResult(settlementResult);
        }

        // The signature setter is skipped for null or empty input, so the constructor's value
        // stays in place.
        if (signature != null && signature.length() != 0)
        {
            request.setSignature(signature);
        }

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns before run(), after full configuration.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runAmazonIAPV2ItemCoinComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The status code is recorded before any mapping.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runAmazonIAPV2ItemCoinComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runAmazonIAPV2ItemCoinComplete(): " + jsonResult.getBody());
                // Only the success flag and error message of WebApiJsonResponse are read; no
                // parseResult call is made.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                if (!jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON becomes JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runAmazonIAPV2ItemCoinComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * アマゾンIAP V2 コイン決済完了.
     * 
     * @param context
     *            コンテキスト
     * @param accessToken
     *            アクセストークン
     * @param coinId
     *            コインID
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param delayResult
     *            遅延応答
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completeAmazonIapV2Coin(final Context context, final String accessToken, final int coinId, final String type,
            final String settlementNo, final String settlementResult, final String signature, boolean delayResult)
    {
        // This is the coin-only counterpart of completeAmazonIapV2ItemCoin: there is no item code
        // or payment ID, and the rest of the setup is the same.
        final AmazonIapV2CoinCompleteRequest request = new AmazonIapV2CoinCompleteRequest(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/rest/purchase/console/amazon2/coin/complete", accessToken, coinId, type, settlementNo, signature);
        // Hashing and the delay flag are set through the setHash and setDelay names before run().
        request.setHash(true);
        request.setDelay(delayResult);

        // settlementResult is forwarded only when non-empty.
        if (settlementResult != null && settlementResult.length() != 0)
        {
            request.setSettlementResult(settlementResult);
        }

        // A non-empty signature overrides whatever the constructor stored.
        if (signature != null && signature.length() != 0)
        {
            request.setSignature(signature);
        }

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline early return skips run().
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runAmazonIAPV2CoinComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The HTTP status is copied regardless of the request code.
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runAmazonIAPV2CoinComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runAmazonIAPV2CoinComplete(): " + jsonResult.getBody());
                // The body is checked only for success through WebApiJsonResponse.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                if (!jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // A JSON failure becomes JSON_ERROR_OTHERS with an empty message.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runAmazonIAPV2CoinComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * アマゾンIAP V2 ソーシャルコイン決済完了.
     * 
     * @param context
     *            コンテキスト
     * @param appId
     *            アプリID
     * @param coinId
     *            コインID
     * @param type
     *            決済サービス種別
     * @param settlementNo
     *            決済番号
     * @param settlementResult
     *            決済結果
     * @param signature
     *            署名
     * @param sessionKey
     *            セッションキー
     * @return JsonResultインスタンス
     */
    public static synchronized JsonResult completeAmazonIapV2SocialCoin(final Context context, final String appId, final int coinId, final String type,
            final String settlementNo, final String settlementResult, final String signature, final String sessionKey)
    {
        // This uses the social path and identifies the caller by appId and sessionKey. Every field
        // goes through the constructor, and no hash or delay flag is set.
        final AmazonIapV2SocialCoinCompleteRequest request = new AmazonIapV2SocialCoinCompleteRequest(context, ServiceUrls.getStoreUrl()
                + "game/1.0.0/rest/purchase/social/amazon2/coin/complete", appId, coinId, type, settlementNo, settlementResult, signature,
                sessionKey);

        final JsonResult jsonResult = new JsonResult();
        jsonResult.setRequestType(request.getRequestType());
        jsonResult.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, this returns before the request is sent.
        if (!isNetworkConnected(context))
        {
            jsonResult.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.debug("runAmazonIAPV2SocialCoinComplete(): result code= " + jsonResult.getResultCode());
            return jsonResult;
        }

        // The status code is stored right after run().
        WebApiRequestBase.WebApiResultCode ret = request.run();
        jsonResult.setHttpResponseCode(request.getStatusCode());
        RuntimeLog.debug("runAmazonIAPV2SocialCoinComplete(): http response code= " + jsonResult.getHttpResponseCode());
        switch (ret)
        {
        case RESULT_OK:
            jsonResult.setBody(request.getResponseBody());
            try
            {
                RuntimeLog.debug("runAmazonIAPV2SocialCoinComplete(): " + jsonResult.getBody());
                // Only a reported failure changes the code, to JSON_RESULT_ERROR with the server
                // message.
                jsonResult.setJsonResult(new WebApiJsonResponse(jsonResult.getBody()));
                if (!jsonResult.getJsonResult().isSuccess())
                {
                    jsonResult.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                    jsonResult.setErrorMessage(jsonResult.getJsonResult().getErrorMessage());
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON becomes JSON_ERROR_OTHERS.
                jsonResult.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
            }
            break;
        default:
            applyResultCode(ret, jsonResult);
            break;
        }
        RuntimeLog.debug("runAmazonIAPV2SocialCoinComplete(): result code= " + jsonResult.getResultCode());
        return jsonResult;
    }

    /**
     * The connectivity manager is looked up from the given Context on each call and the decision
     * is delegated to ServiceQuery. A null context throws NullPointerException here before any
     * request is sent.
     */
    private static boolean isNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return ServiceQuery.isNetworkConnected(connManager);
	}

    /**
     * 結果コードの判定.
     *
     * @param resultCode
     *            リクエスト結果コード
     * @param result
     *            設定対象の結果
     */
    private static void applyResultCode(final WebApiRequestBase.WebApiResultCode resultCode, final WebApiResult result)
    {
        // This is only reached for request codes other than RESULT_OK, because every caller
        // handles RESULT_OK in its own switch. It must run after setHttpResponseCode, since the
        // HTTP_OTHER_RESPONSE_CODE branch reads that value.
        switch (resultCode)
        {
        case HTTP_CLIENT_ERROR:
            result.setResultCode(WebApiImplResultCode.HTTP_CLIENT_ERROR);
            break;
        case HTTP_SERVER_ERROR:
            result.setResultCode(WebApiImplResultCode.HTTP_SERVER_ERROR);
            break;
        case HTTP_OTHER_RESPONSE_CODE:
			// A status of -1 combined with HTTP_OTHER_RESPONSE_CODE is reported as
			// NETWORK_NOT_CONNECTED. For example, -1 gives NETWORK_NOT_CONNECTED, while 302 gives
			// HTTP_OTHER_RESPONSE_CODE.
			if (result.getHttpResponseCode() == -1) {
				result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			} else {
				result.setResultCode(WebApiImplResultCode.HTTP_OTHER_RESPONSE_CODE);
			}
            break;
        case PARAMETER_ERROR:
            result.setResultCode(WebApiImplResultCode.PARAMETER_ERROR);
            break;
        case ACCESS_TOKEN_ERROR:
            result.setResultCode(WebApiImplResultCode.ACCESS_TOKEN_ERROR);
            break;
        // Any request code not listed above, including any added to WebApiResultCode later,
        // becomes OTHER_ERROR.
        default:
            result.setResultCode(WebApiImplResultCode.OTHER_ERROR);
            break;
        }
    }

}
