/*
 * Shows the purchase terms page in a WebView, built from the service ID, language and SIM operator
 * prefix, after checking the caller and network state. Without a network connection it records an
 * internal error code and shows dialog 1001 instead. An inner WebViewClient hides the progress
 * area when a page finishes and switches to an error dialog if any load error was reported.
 * Non-web links go to other apps, and a script object exposed to the page lets it close the
 * activity.
 */
package com.norratro.purchase;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.BackHistoryWebViewClient;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.UniqueIdUtil;
import com.norratro.utils.service.ServiceQuery;

public class TermsActivity extends PurchaseActivityBase {


    /** 約款取得のURL生成 */
    private static final String termsUrl = ServiceUrls.getStoreUrl()
            + "game/1.0.0/view/coin/redirectToTos.html";


    /**
     * Identifier for this screen; it has no effect on loading.
     */
    @Override
    public String getPageName() {
        return "purchase/terms";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog-style theme is used only when the item list screen reports it is running.
        if (ItemListActivity.isRunning) {
            // アイテム一覧案内画面から起動された場合はテーマを変更
            setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));
        }

        // 呼び出し元の正当性を検証
        if (!isValidateLaunch2(savedInstanceState)) {
            RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }

        // 利用規約画面
        setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_web"));

        // ネットワークに接続可能かチェックする
        if (ServiceQuery.isNetworkConnected((ConnectivityManager)
            getSystemService(Context.CONNECTIVITY_SERVICE))) {
            // The service ID is overridden only when the caller supplied one; otherwise the
            // inherited value is used in the URL.
            Intent intent = getIntent();
            if (intent.hasExtra("serviceId")) {
                setServiceId(intent.getIntExtra("serviceId", -1));
            }
            loadTermsPage();
        } else {
            // エラーコードを作成
            PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.NETWORK_CONNECTION));
            // ダイアログ表示
            showDialog(1001);
        }
        // Sets a cancelled result with "isLimit" on every launch that carries that flag, whether
        // the terms page loaded or not.
        if (getIntent().getBooleanExtra("isLimit", false)) {
            Intent intentMypage = new Intent();
            intentMypage.putExtra("isLimit", true);
            setResult(RESULT_CANCELED, intentMypage);
        }
    }

    /** 利用規約表示のWebViewを行う */
    private void loadTermsPage() {
        WebView view = (WebView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_web_view"));
        view.getSettings().setJavaScriptEnabled(true);
        // Page script can call vividruntime.close() to end this activity via JsObj.
        view.addJavascriptInterface(new JsObj(), "vividruntime");
        view.setWebViewClient(new TermsWebViewClient());
        view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Same language and IMSI-prefix derivation as the purchase page: "en_US" gives "en", and
        // the IMSI needs at least six characters.
        String lang = getResources().getConfiguration().locale.toString().substring(0, 2);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = UniqueIdUtil.getIMSI(tm).substring(0, 6);
        // セットするURLを構築(共通パラメータを付加)
        String url = "serviceId" + "=" + getServiceId();
        url = url + "&" + "lang" + "=" + lang;
        url = url + "&" + "hni" + "=" + simOperator;
        // For example: termsUrl?serviceId=12&lang=en&hni=<first six IMSI chars>.
        url = termsUrl + "?" + url;
        RuntimeLog.d("url=" + url);

        view.loadUrl(url);
    }

    /* 利用規約表示WebViewClient */
    private class TermsWebViewClient extends BackHistoryWebViewClient {
        /**
         * Set to false by onReceivedError and never set back, so once a load fails every later
         * page finish goes to the error branch.
         */
        boolean loadSucceeded = true;

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadSucceeded) {
                // プログレスバーを削除
                findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.GONE);
                // Webviewを表示
                view.setVisibility(WebView.VISIBLE);
                view.requestFocus(View.FOCUS_DOWN);
            } else {
                // 通信エラーを表示
                findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.GONE);
                // エラーコードを作成
                PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.NETWORK_COMMUNICATION));
                // ダイアログ表示
                showDialog(1000);
            }
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            loadSucceeded = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            RuntimeLog.d("shouldOverrideUrlLoading:" + url);

            // 内部的にURLの読み込みを行う場合
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    // 該当URLのハンドラーが無い場合、何もしない
                }
                // Returning true stops the WebView from loading the non-web URL itself, even when
                // no app could open it.
                return true;
            }
        }

    }

    /**
     * Its public method can be called by the page's JavaScript through the name given in
     * loadTermsPage.
     */
    class JsObj implements noProguardInterface {
        @JavascriptInterface
        public void close() {
            finish();
        }
    }
}
