/*
 * Serves as the common base for web API requests. A subclass calls prepareRequest() to open the
 * connection and attach either a session cookie or an access token, adds header and POST fields
 * through the add methods, then calls execute(). execute() sends the request, stores the status
 * code, and on HTTP 200 stores the UTF-8 response body, mapping other statuses to result codes.
 * The add methods and execute() depend on the client that prepareRequest() or setClient() stores,
 * so the order of calls matters.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.service.HttpConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * WebApiのリクエスト基本クラスです。
 *
 */
public abstract class WebApiRequestBase {
    /**
     * WebApiの実行結果を格納する列挙型です。
     *
     */
    public enum WebApiResultCode {
        /** 通信成功 */
        RESULT_OK,
        HTTP_304_NOT_MODIFIED,
        /* HTTP ステータスコード 4XXを返した場合 */
        HTTP_CLIENT_ERROR,
        /* HTTP ステータスコード 5XXを返した場合 */
        HTTP_SERVER_ERROR,
        /* それ以外のHTTP ステータスコードを返した場合 */
        HTTP_OTHER_RESPONSE_CODE,
        /** 引数エラー */
        PARAMETER_ERROR,
        /** アクセストークンエラー*/
        ACCESS_TOKEN_ERROR,
        /** ファイル入出力エラー */
        FILE_IO_ERROR,
        /** セッションキーエラー*/
        SESSIONKEY_ERROR,
        /** WebApiライブラリ上の障害エラー */
        OTHER_ERROR
    }

    /**
     * Each constant carries a sequence number and a second value read through
     * getGgeeRequestType().
     */
    public enum WebApiRequestType {
        /**
         * The sequence numbers run 0 through 24 in declaration order, which is what lets
         * fromIndex() look up constants by position.
         */
        ITEM_GET_LSIT(0,4096),
        ITEM_GET_INFO(1,8192),
        USER_GET_COIN_BALANCE(2,12288),
        PURCHASE_COIN_PURCHASE_START(3,16384),
        ITEM_GET_PAYMENT_ID(4,20480),
        PURCHASE_ITEM_PURCHASE_COMPLETE(5,24576),
        PURCHASE_GET_OPTIONS(6,28672),
        COIN_GET_LIST(7,32768),
        PURCHASE_ITEM_COIN_PURCHASE_COMPLETE(8,36864),
        ITEM_IS_PURCHASED(9,40960),
        ITEM_GET_ITEM_PAYMENT_HISTORY(10,45056),
        COIN_PURCHASE_COMPLETE(11,49152),
        PURCHASE_COIN_PURCHASE_COMPLETE(12,53248),
        GET_FOOTER_ZIP(13,57344),
        V3_PURCHASE_GET_INAPP_KEY(14,6 * 1024),
        V3_PURCHASE_REGIST_PURCHASE_INFO(15,10 * 1024),
        V3_PURCHASE_ITEM_COIN_PURCHASE_COMPLETE(16,14 * 1024),
        V3_PURCHASE_COIN_PURCHASE_COMPLETE(17,38 * 1024),
        V3_CONSUME_PRUCHASE_ERROR(18,50 * 1024),
        V3_COIN_PURCHASE_COMPLETE(19,54 * 1024),
        MYCARD_REGISTER(20,4096),
        AMAZON_IAPV2_ITEMCOIN_COMPLETE(21,58 * 1024),
        AMAZON_IAPV2_COIN_COMPLETE(22,63 * 1024),
        AMAZON_IAPV2_SOCIAL_COIN_COMPLETE(23,62 * 1024),

        UNKNOWN_REQUEST(24,0);
        
        private int requestType;
        private int ggeeRequestType;

        /**
         * コンストラクタ
         * @param type
         */
        private WebApiRequestType(int type,int _ggeeRequestType) {
            requestType = type;
            ggeeRequestType = _ggeeRequestType;
        }

        public int getGgeeRequestType(){
            return ggeeRequestType;
        }
        
        
        /**
         * 番号からType取得
         *
         * @param number
         */
        public static WebApiRequestType fromIndex(int number) {
            // Looks up by position in values(). For example, 7 gives COIN_GET_LIST, and -1 or 25
            // give UNKNOWN_REQUEST.
            WebApiRequestType[] obj = WebApiRequestType.values();
            if (0 <= number && obj.length > number) {
                return obj[number];
            } else {
                return UNKNOWN_REQUEST;
            }
        }
    }

    private final String url;

    private Context context;
    /**
     * Stays empty until a 200 response is fully read. A failed read leaves the earlier value.
     */
    private String responseBody = "";
    /**
     * Holds -1 until execute() has received a response code.
     */
    private int httpStatusCode = -1;

    private String accessToken;
    private String sessionKey;
    /**
     * Null until prepareRequest() or setClient() sets it. The add methods return false while it is
     * null.
     */
    private HttpConnector client;

    private boolean useSessionKey;

    public WebApiRequestBase(Context context, String url, String accessToken) {
        this.context = context;
        this.url = url;
        this.accessToken = accessToken;
        
        this.useSessionKey = false;
        this.sessionKey = "";
    }
    
    /**
     * The third argument is a session key when useSessionKey is true, and otherwise it becomes the
     * access token.
     */
    public WebApiRequestBase(Context context, String url, String sessionKey,boolean useSessionKey) {
        this.context = context;
        this.url = url;

        this.useSessionKey = useSessionKey;
        
        if(useSessionKey){
            this.accessToken = "";
            this.sessionKey = sessionKey;
        }else{
            this.accessToken = sessionKey;
            this.sessionKey = "";
        }
    }

    public WebApiResultCode prepareRequest() {
        WebApiResultCode ret = WebApiResultCode.OTHER_ERROR;
        if (null == url || 0 == url.length()) {
            ret = WebApiResultCode.PARAMETER_ERROR;
        } else {
        	
            // The client is stored before the checks below, so later add calls work on it even
            // when the URL open fails.
            client = new HttpConnector(0);
            client.setTag(-1);
            client.setContext(context);
            client.setTimeouts(5000, 10000);

            // Any nonzero result from open() is reported as PARAMETER_ERROR.
            if (0 != client.open(url, 0, 2, 0)) {
                ret = WebApiResultCode.PARAMETER_ERROR;
            } else {
                // Session mode sends a Cookie header and token mode sends an accessToken POST
                // field. Only one of the two credentials is ever attached.
                if(useSessionKey){
                    if(null == sessionKey||0 == sessionKey.length()){
                        return WebApiResultCode.SESSIONKEY_ERROR;
                    }else{
                        addHeader("Cookie:" + sessionKey);
                    }
                    
                }else{
                    if (null == accessToken || 0 == accessToken.length()) {
                        return WebApiResultCode.ACCESS_TOKEN_ERROR;
                    } else if (! addStringParam("accessToken", accessToken)) {
                        return WebApiResultCode.PARAMETER_ERROR;
                    }
                }
                ret = WebApiResultCode.RESULT_OK;
            }
        }
        return ret;
    }

    /**
     * Headerにパラメータを追加します。
     *
     * @param key
     */
    public boolean addHeader(String key) {

        // Returns true only when a client exists and its addHeader() returns 0.
        if (null != client && 0 == client.addHeader(key)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 整数のパラメータをポストパラメータとして追加します。
     *
     * @param key
     */
    public boolean addIntParam(String key, int value) {

        // The value is set only if setting the key succeeded. For example, a value of 5 is posted
        // as the string "5".
        if (null != client
                && 0 == client.setPostKey(key) && 0 == client.setPostValue(Integer.toString(value))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 文字列のパラメータをポストパラメータとして設定します。
     *
     * @param key
     * @param value
     */
    public boolean addStringParam(String key, String value) {

        // The key is set first. If that fails, the value is not set and false is returned.
        if (null != client
                && 0 == client.setPostKey(key)
                && 0 == client.setPostValue(value)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * レスポンスBodyを取得します。
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * HTTPステータスコードを取得します。
     */
    public int getStatusCode() {
        return httpStatusCode;
    }

    /**
     * HTTPリクエスト毎の独自パラメータを追加した実行用clientを設定します。
     *
     * @param client
     */
    protected void setClient(HttpConnector client) {
        this.client = client;
    }

    /**
     * リクエストを実行します。
     *
     * @return 実行結果
     */
    protected WebApiResultCode run() {
        // The default run() adds no fields of its own: it prepares the connection and, if that
        // succeeds, executes it.
        WebApiResultCode ret = prepareRequest();
        if (WebApiResultCode.RESULT_OK == ret) {
            ret = execute();
        }
        return ret;
    }

    /**
     * リクエストの種類を取得します。
     */
    protected WebApiRequestType getWebApiRequestType() {
        return WebApiRequestType.UNKNOWN_REQUEST;
    }

    /**
     * リクエストの種類を取得します。
     */
    protected WebApiRequestType getRequestType() {
        // Subclasses override this method. The default falls back to getWebApiRequestType(), which
        // gives UNKNOWN_REQUEST.
        return getWebApiRequestType();
    }

    protected WebApiResultCode execute() {
        WebApiResultCode ret = WebApiResultCode.OTHER_ERROR;

        // Requires a client from a successful prepareRequest() or setClient(), since it is used
        // without a null check.
        client.connect();
        httpStatusCode = client.getResponseCode();
        if (200 == httpStatusCode) {

            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            try {
                // The body is read chunk by chunk until a read returns no bytes, and the chunks
                // are joined before decoding as UTF-8.
                while(0 < client.getBytesRead()) {
                    bstream.write(client.getBody());
                    client.readNextBody();
                }
                responseBody = new String(bstream.toByteArray(), "UTF-8");
                ret = WebApiResultCode.RESULT_OK;
            } catch (IOException e) {
                // 読み込み失敗時は OTHER_ERROR を返す
            }
        } else {
            // Statuses other than 200 map by range. For example, 404 gives HTTP_CLIENT_ERROR, 503
            // gives HTTP_SERVER_ERROR, and 304 or 302 give HTTP_OTHER_RESPONSE_CODE.
            if (400 <= httpStatusCode && 499 >= httpStatusCode) {
                ret = WebApiResultCode.HTTP_CLIENT_ERROR;
            } else if (500 <= httpStatusCode && 599 >= httpStatusCode) {
                ret = WebApiResultCode.HTTP_SERVER_ERROR;
            } else {
                ret = WebApiResultCode.HTTP_OTHER_RESPONSE_CODE;
            }
        }

        return ret;
    }
    
}
