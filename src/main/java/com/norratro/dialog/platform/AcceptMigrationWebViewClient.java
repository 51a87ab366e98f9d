/*
 * Watches page navigations in the migration web view for the redirect that carries the one-time
 * token, and hands that token to a listener instead of loading the page. Other navigations, and
 * all navigations when no listener is set, go to the base client. Load errors that the base client
 * does not handle fall back to a bundled error page.
 */
package com.norratro.dialog.platform;

import android.content.Context;
import android.webkit.WebView;

import com.norratro.GgeeGameWebViewClient;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceQuery;

import java.net.URI;

/**
 * 移行ワンタイムトークン取得のWebViewClient
 *
 */
public class AcceptMigrationWebViewClient extends GgeeGameWebViewClient {

    private GgeeAcceptMigrationTokenListener listener = null;

    /**
     * コンストラクタ
     * @param context 	コンテキスト
     */
    public AcceptMigrationWebViewClient(Context context) {
        super(context);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = true;
        if(listener != null){
            // Any exception here, such as a malformed URL rejected by new URI, is logged, and the
            // URL then goes to the base client.
            try{
                String acceptMigrationTokenDialogUrl = ServiceManager.getInstance().get().getAcceptMigrationTokenDialogUrl();
                URI uri = new URI(url);
                // Matches when the configured dialog URL contains this URL's path and the query
                // mentions "token". For example, a query of "token=abc&lang=ja" splits into
                // "token=abc" and "lang=ja", and the first pair gives onComplete("abc") and stops
                // loading.
                if(acceptMigrationTokenDialogUrl.contains(uri.getPath())  && uri.getQuery()!=null&&uri.getQuery().contains("token")){
                    String[] params = uri.getQuery().split("&");
                    for(String param : params){
                        String[] queries = param.split("=");
                        // A pair must split into exactly two parts, so "token=" or a value that
                        // itself contains "=" is skipped.
                        if(queries.length == 2 && queries[0].equals("token")){
                            listener.onComplete(queries[1]);
                            return result;
                        }
                    }
                    // Even when no pair yields a token, loading is stopped here and the listener
                    // is not called.
                    return result;
                }
            }
            catch(Exception e){RuntimeLog.e(e);}
        }
        // 通常のURLは続行
        result = super.shouldOverrideUrlLoading(view,url);
        return result;
    }
    
    /**
     * エラーページを読み込む
     * @param view ウェブビュー
     * @param errorCode エラーコード
     * @param description エラー説明
     * @param failingUrl 失敗したURL
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        // Base error handling runs first, and the locale-specific asset error page is loaded for
        // the failing URL only when that handling returns false.
        if (!onRecievedErrorProcess(view, errorCode, description, failingUrl)) {

            // アセット
            String assets = ServiceQuery.replaceLocale(view.getContext(),
                    "file:///android_asset/ggee/jacket/%locale%/view/error_nobutton.html");

            loadAssetsErrorPage(view, assets, failingUrl);
        }
    }
    
    /**
     * 移行ワンタイムトークン取得のリスナーを設定
     * @param listener 移行ワンタイムトークン取得のリスナ
     */
    public void setListener(GgeeAcceptMigrationTokenListener listener) {
        // Without a listener, shouldOverrideUrlLoading does no token matching and passes every URL
        // to the base client.
        this.listener = listener;
    }
}
