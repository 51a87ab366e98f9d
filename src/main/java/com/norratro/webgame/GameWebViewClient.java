/*
 * Steers navigation in the game WebView. shouldOverrideUrlLoading checks each URL in order. A URL
 * starting with either jacket prefix makes a TrialWebView show its not-supported dialog. A URL not
 * starting with http or file goes to an external ACTION_VIEW intent, and the rest go to
 * BackHistoryWebViewClient. Load errors replace the page with a localized error page that
 * loadAssetPage reads from assets, and POST resubmissions are always resent.
 */
package com.norratro.webgame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.webkit.WebView;

import com.norratro.service.RegionManager;
import com.norratro.utils.BackHistoryWebViewClient;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceQuery;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * WebViewClient 汎用クラス
 */
public class GameWebViewClient extends BackHistoryWebViewClient {

    /**
     * Both prefixes are read from RegionManager once, when the class is initialized, so
     * RegionManager must be ready before this class is first used.
     */
    private static final String trialUrlPrefix1 = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTP);
    private static final String trialUrlPrefix2 = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS);

    private Context context;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト.
     */
    public GameWebViewClient(Context context) {
        this.context = context;
    }

    /**
     * コンテキストを取得する
     *
     * @return コンテキスト.
     */
    private Context getContext() {
        return this.context;
    }

    /**
     * 新しいURLをWebView中に読み込む前に呼ばれる.<br />
     *
     * @param view 報告元のWebView.
     * @param url 読み込むURL.
     * @return trueのときは何もしない. falseのときはWebViewがリンクを開く.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        RuntimeLog.D("shouldOverrideUrlLoading() url:" + url);
        boolean isHandle = false;
        
        // 未対応URLの場合はダイアログを表示
        if (handleTrialUrl(view, url) == true) {
            isHandle = true;
        } 
        else{
            // The http test also matches https; other schemes such as mailto: or market: are
            // handed to the system.
            if (!url.startsWith("http") && !url.startsWith("file")) {
                try {
                    Intent viewer = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    viewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    // FLAG_ACTIVITY_CLEAR_TASK exists only from API level 11, so older devices get
                    // NEW_TASK alone.
                    if (Build.VERSION.SDK_INT > 10) {
                        viewer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    
                    // A failed start is dropped, and the method still returns true, so the WebView
                    // never tries to load the scheme itself.
                    getContext().startActivity(viewer);
                } catch (Exception e) {
                }
                // 何もしない
                isHandle = true;
            } 
            else {
                // 通常URLロード用処理に任す
                isHandle = super.shouldOverrideUrlLoading(view, url);
            }
        }
        return isHandle;
    }

    /**
     * HTTP POSTによるrequestをresendするかどうか決定するときに呼ばれる.<br />
     *
     * @param view 報告元のWebView.
     * @param dontResend メッセージを送らないとリクエスト元に対してメッセージを送らない.
     * @param resend ウェブページの内部の位置を保存したメッセージが与えられている.
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Always resends, so going back to a POST result repeats the POST without asking.
        resend.sendToTarget();
    }

    
    /**
     * 未対応URLの場合にダイアログを表示する<br />
     *
     * @param view 報告元のWebView.
     * @param url 読み込むURL.
     * @return true:処理実施 false:未実施
     */
    private boolean handleTrialUrl(WebView view, String url) {

        boolean handle = false;

        if (url.startsWith(trialUrlPrefix1) || url.startsWith(trialUrlPrefix2)) {
            try {

                // ダイアログ出力
                TrialWebView mWebView = (TrialWebView)view;
                // If view is not a TrialWebView, the cast throws and is logged, but handle is
                // still true, so the URL is never loaded.
                mWebView.showNotSupportDialog();
            } catch (Exception e) {
                RuntimeLog.e(e);
            }
            handle = true;
        } 

        return handle;
    }

    /**
     * ASSET配下のHTMLファイルをローカルファイルとして読み込む.<br />
     *
     * @param view 起動元のWebView.
     * @param url ASSET配下のHTMLファイルのパス.
     * @param baseUrl リソース読み込みに使用するベースURI.(nullでも可)
     */
    public void loadAssetPage(WebView view, String url, String baseUrl) {
        try {

            InputStream is = getContext().getResources().getAssets().open(url.substring("file:///android_asset/".length()));
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String str = null;
            // Each line is rejoined with \n, so every line ending becomes \n and a non-empty file
            // always ends with one.
            while ((str = br.readLine()) != null) {
                sb.append(str).append("\n");
            }

            // url becomes the base for relative links, and the baseUrl parameter fills the history
            // URL slot of loadDataWithBaseURL.
            view.loadDataWithBaseURL(url, sb.toString(), "text/html", "UTF-8", baseUrl);
        } catch (Exception e) {
            // A missing asset or a read error is only logged, and the view keeps what it showed.
            RuntimeLog.d("onReceivedError() e:" + e.toString());
        }
    }
    
    /**
     * WebViewがロードに失敗したときに呼ばれる.<br />
     *
     * @param view 報告元のWebView.
     * @param errorCode エラーコード.
     * @param description エラーの説明.
     * @param failingUrl ロードに失敗したURL.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String url = "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";
        // replaceLocale fills the %locale% segment, and the view's current URL becomes the error
        // page's history URL.
        loadAssetPage(view, ServiceQuery.replaceLocale(getContext(), url), view.getUrl());
    }

    /**
     * ページの読み込みが開始されたときに呼ばれる.<br />
     *
     * @param view 起動元のWebView.
     * @param url 読み込まれるURL.
     * @param favicon URLのFavicon.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        RuntimeLog.d("onPageStarted() url:" + url);
    }

    /**
     * ページの読み込みが終了したときに呼ばれる.<br />
     *
     * @param view 起動元のWebView.
     * @param url 読み込まれたURL.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        RuntimeLog.d("onPageFinished() url:" + url);
    }

}
