/*
 * Downloads a URL into an app-private file through HttpConnector. prepareRequest validates the
 * URL, builds and opens the connector with its timeouts, and must succeed before addIntParam or
 * execute use it. execute connects, records the response code and the ETag and Expires headers,
 * streams the body to the file on 200, and maps other codes to result values. run2 simply
 * delegates to execute.
 */
package com.norratro.sns;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnector;
import com.norratro.webapi.WebApiRequestBase;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpFileDownloadRequest extends WebApiRequestBase {

    /**
     * Kept separately from the superclass so that prepareRequest can check it.
     */
    private String url2 = null;

    /** HTTPクライアント
     */
    private HttpConnector httpClient = null;

    /** HTTPレスポンスコードが格納される
     */
    private int httpResponseCode = -1;

    /** ETagが格納される
     */
    private String etag = "";

    /** Expiresが格納される
     */
    private String expires = "";


    /** コンテキスト
     */
    private Context context2 = null;

    /** ファイル名
     */
    private String fileName;

	protected WebApiResultCode run2() {
		RuntimeLog.d("run()");

       return execute();

	}

    /** コンストラクタ。
     * @param context Context
     * @param url URL
     *
     * @param fileName ファイル名
     */
    public HttpFileDownloadRequest(Context context, String url, String fileName){

        // The superclass gets an empty third argument; the context and URL are also kept locally.
        super(context, url, "");

        this.context2 = context;
        this.url2 = url;
        this.fileName = fileName;
    }


    /** ETag取得メソッド。
     * @return ETag
     */
    public String getEtag(){
        return etag;
    }


	/** Expires取得メソッド。
     * @return Expires
     */
    public String getExpires(){
        return expires;
    }


    /** WebApiの実行準備。
     * @return WebApiの実行前準備をして API 実行処理へ遷移できるかどうかを返す。
     */
    @Override
    public WebApiResultCode prepareRequest(){

        // 引数の確認
        if(
                (url2 == null)
             || (url2.length() == 0)
        ){
            // A null or empty URL fails here, before any connector is made.
            return WebApiResultCode.PARAMETER_ERROR;
        }

        // Creates and registers a connector with timeouts of 5000 and 10000, then opens the URL; a
        // nonzero result from open is also reported as PARAMETER_ERROR.
        this.httpClient = new HttpConnector(0);
        setClient(this.httpClient);
        this.httpClient.setContext(this.context2);
        this.httpClient.setTag(-1);
        this.httpClient.setContext(this.context2);

        //タイムアウトの設定をする。
        this.httpClient.setTimeouts(
            5000,
            10000
        );

        // HTTPリクエストの準備
        if(0!=this.httpClient.open(this.url2, 0, 2, 0)){
            return WebApiResultCode.PARAMETER_ERROR;
        }

        return WebApiResultCode.RESULT_OK;

    }

    /** 整数型パラメータを追加する。
     * @param name パラメータのキー
     * @param value パラメータの値
     * @return 追加に成功したか否かを真偽値で返す。
     */
    @Override
    public boolean addIntParam(String name, int value){
        // Before prepareRequest there is no connector, so nothing is added. Otherwise the key and
        // then the value as a decimal string, e.g. 42 as "42", are set, and a nonzero result from
        // either returns false.
        if(this.httpClient==null){
            return false;
        }
        if(0!=this.httpClient.setPostKey(name)){
            return false;
        }
        if(0!=this.httpClient.setPostValue(Integer.toString(value))){
            return false;
        }
        return true;
   }

    /**
     * API実行。ファイルをダウンロードする。
     * @return WebApiResultCode 実行に成功したかどうかを列挙体によって返す。
     */
    @Override
    public WebApiResultCode execute(){
    	RuntimeLog.d("runHttpRequest()");
        WebApiResultCode rc = WebApiResultCode.RESULT_OK;

        // The response code and both headers are recorded for every response, so a 304 still
        // updates getEtag and getExpires.
        this.httpClient.connect();
        this.httpResponseCode = this.httpClient.getResponseCode();
        RuntimeLog.d("mHttpResponseCode:"+this.httpResponseCode);
        this.etag= this.httpClient.getHeader("ETag");
        this.expires = this.httpClient.getHeader("Expires");
        RuntimeLog.d("ETag:"+ etag + " Expires:"+ expires);

        if (HttpURLConnection.HTTP_OK == this.httpResponseCode){


            FileOutputStream os =null;

            try {
                // MODE_PRIVATE creates or replaces the file, so an earlier download with this name
                // is overwritten.
                os = context2.openFileOutput(this.fileName, Context.MODE_PRIVATE);

                // Writes the current body chunk and reads the next one until a read returns no
                // bytes.
                while(this.httpClient.getBytesRead()>0){
                    os.write(this.httpClient.getBody());
                    this.httpClient.readNextBody();
                }

            } catch (FileNotFoundException e) {
            	RuntimeLog.d("FileNotFoundException");
                rc = WebApiResultCode.FILE_IO_ERROR;
            } catch (IOException e) {
            	RuntimeLog.d("IOException");
                rc = WebApiResultCode.FILE_IO_ERROR;
            } finally {
                // A close failure also yields FILE_IO_ERROR, even after a complete write.
                if(null != os){
                    try {
                        os.close();
                    } catch (IOException e) {
                    	RuntimeLog.d("IOException");
                        rc = WebApiResultCode.FILE_IO_ERROR;
                    }
                }
            }

        }else if(HttpURLConnection.HTTP_NOT_MODIFIED == this.httpResponseCode){
            rc = WebApiResultCode.HTTP_304_NOT_MODIFIED;
        }else if(400 <= this.httpResponseCode && 499 >= this.httpResponseCode){
            rc = WebApiResultCode.HTTP_CLIENT_ERROR;
        }else if(500 <= this.httpResponseCode && 599 >= this.httpResponseCode){
            rc = WebApiResultCode.HTTP_SERVER_ERROR;
        }else{
            rc = WebApiResultCode.HTTP_OTHER_RESPONSE_CODE;
        }


        return rc;
    }


}
