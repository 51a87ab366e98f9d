/*
 * Hosts a WebView-based social payment flow: it posts the payment-info page, receives coin and
 * button choices from that page through a Handler, starts the purchase, and posts the completion
 * page once it succeeds. onCreate reads the payment extras and builds the WebView. It then sets
 * the session cookie and posts the first page, so that request goes out with the session. The
 * WebView's Handler messages start a purchase through PurchaseMain or end the activity with a
 * "returnUrl" result. A successful result in onActivityResult then disables the back key and posts
 * the completion page, using the coinId saved by startPurchase.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.UniqueIdUtil;
import com.norratro.utils.service.ResourceLoader;

import org.apache.http.util.EncodingUtils;

public class SocialWebPurchaseActivity extends PurchaseActivityBase
{
    /** SNS決済のWEBView*/
    private SocialPurchaseWebView webView;

    /**
     * Set from the "paymentId" extra; it is sent in every POST body and passed on when a purchase
     * starts.
     */
    private String paymentId2;

    private String appId;
    private String price;

    /** コインID*/
    private int coinId;

    /** バックボタン操作可否*/
    private boolean backAllowed = true;

    /** 課金画面*/
    private PurchaseMain purchaseMain;

    /** SNS決済用の決済情報入力画面URL生成*/
    private static final String paymentInfoUrl = ServiceUrls.getStoreUrl()
            + "game/1.0.0/view/coin/social/paymentInfoInput.html";

    /** SNS決済用の決済完了画面URL生成*/
    private static final String coinPurchaseCompleteUrl = ServiceUrls.getStoreUrl()
            + "game/1.0.0/view/coin/social/coinPurchaseComplete.html";

    /** 別ActivityからのPost処理のためのHandler*/
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages come from the SocialPurchaseWebView, which gets this Handler in
            // initWebView; unknown codes are ignored.
            switch (msg.what) {
            case 458754:    // HANDLER_TYPE_PURCHASE_START
                RuntimeLog.d("mHandler() HANDLER_TYPE_PURCHASE_START coinid:" + msg.arg1);
                // arg1 carries the coin ID and arg2 the button type, which startPurchase maps to a
                // purchase group.
                startPurchase(paymentId2, msg.arg1, msg.arg2);
                break;

            case 458755:    // HANDLER_TYPE_PURCHASE_CLOSE
            {
                RuntimeLog.d("mHandler() HANDLER_TYPE_PURCHASE_CLOSE url:" + msg.obj);
                Intent intent = new Intent();
                // msg.obj is cast to String, so the sender must put a String (or null) there; the
                // caller reads it back as "returnUrl".
                intent.putExtra("returnUrl", (String)msg.obj);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }

            case 458757:    // HANDLER_TYPE_RETURN
            {
                RuntimeLog.d("mHandler() HANDLER_TYPE_RETURN");
                Intent intent = new Intent();
                intent.putExtra("returnUrl", (String)msg.obj);
                // Same extra as the close case, but RESULT_CANCELED tells the caller the user went
                // back rather than finished.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
            break;

            case 458756:    // HANDLER_TYPE_CLOSE
                RuntimeLog.d("mHandler() HANDLER_TYPE_CLOSE");
                finish();
                break;

            default:
                break;
            }
        }
    };


    /**
     * 初期処理
     * @param savedInstanceState 前回の状態を含んだデータ
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RuntimeLog.d("onCreate()");

        // 呼び出し元の正当性を検証
        if (!isValidateLaunch2(savedInstanceState)) {
            // Validation failed, so the activity ends before any extras are read or any view is
            // built.
            RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }

        // Intentから必要なデータを取得
        Intent intent = getIntent();
        // Missing extras leave these null, and string concatenation then sends the text "null" in
        // the POST bodies.
        paymentId2 = intent.getStringExtra("paymentId");
        appId = intent.getStringExtra("appId");
        price = intent.getStringExtra("price");

        setAppId(appId);
        RuntimeLog.d("mPaymentId:" + paymentId2 + " mAppId:" + appId + " mPrice:" + price);

        backAllowed = true;
        // appId must already be set here, because initWebView hands it to the WebView.
        initWebView();
        // 決済用のセッションキーをCookieに設定
        ResourceLoader.setCookie(ServiceUrls.getStoreUrl() + "game/", getSessionKey2());

        // Runs after initWebView, which creates webView, and after the cookie is set, so the first
        // POST carries the purchase session.
        loadPaymentInfoInput2();

    }

    /**
     * {Oncreateの後に呼ばれる}
     */
    @Override
    public void onStart() {
        super.onStart();
        RuntimeLog.d("onStart()");
    }

    /**
     * {Activityからデータ削除またはActivity終了時コール}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RuntimeLog.v("onDestroy()");

        // Back is re-enabled on teardown so the flag is never left false.
        backAllowed = true;
    }

    /**
     * {Activityからデータ削除またはActivity終了時コール}
     */
    @Override
    public void finish() {
        super.finish();
        RuntimeLog.v("finish()");

        // Also resets the flag, because finish() can be called from the Handler without a destroy
        // having happened yet.
        backAllowed = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results come from the purchase screen started by PurchaseMain; RESULT_OK is -1 and
        // RESULT_CANCELED is 0, so case 1 is a separate code.
        switch (resultCode) {
        case Activity.RESULT_OK:    // 課金完了
            // Back is blocked from here on so the user stays on the completion page; coinId is the
            // value saved by the last startPurchase.
            RuntimeLog.d("onActivityResult() resultCode:RESULT_OK");

            // 戻るキーを無効にする
            backAllowed = false;
            // 完了画面を読み込む
            loadCoinPurchaseComplete2();
            break;

        case Activity.RESULT_CANCELED:  // 課金失敗
            RuntimeLog.d("onActivityResult() resultCode:RESULT_CANCELED");
            break;

        // Only logged; the activity stays open.
        case 1:     // FINISH_ALL
            RuntimeLog.d("onActivityResult() resultCode:CommonActivityResultCode.FINISH_ALL");
            break;

        default:    // 不正終了としてダイアログを表示
            RuntimeLog.d("onActivityResult() resultCode:default");
            // Any other result code shows dialog 1206.
            showDialog(1206);
            break;
        }
    }

    /**
     * WebViewの初期化
     */
    protected void initWebView() {
        // コンテンツビュー設定
        RelativeLayout rlayout = new RelativeLayout(this);
        // Children added later are drawn above earlier ones, so the progress bar added below sits
        // over the WebView.
        webView = new SocialPurchaseWebView(this);
        rlayout.addView(webView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // プログレスダイアログ
        ProgressBar pBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleLargeInverse);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centers the spinner over the page; the WebView receives pBar in set() and controls it
        // from there.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlayout.addView(pBar, params);

        setContentView(rlayout);

        // WebViewにHandlerと表示情報を設定
        webView.set(handler, appId, "portrait", ServiceManager.getInstance().getServerAddress(), pBar);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Returning true consumes the back press, so nothing happens while backAllowed is false;
        // every other key is handled normally.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK: // バックボタン
            if (backAllowed) {
                return super.dispatchKeyEvent(event);
            } else {
                RuntimeLog.d("KeyEvent.KEYCODE_BACK Neglect");
                return true;
            }
        default:
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * 決済情報入力画面の読み込み
     */
    private void loadPaymentInfoInput2() {

        // Example body: "lang=ja&hni=<6 chars>&appId=A&paymentId=P&price=100&serviceId=12".
        String postData = buildCommonParams() + "&serviceId="
                + ServiceManager.getInstance().getServiceId();
        RuntimeLog.d("loadPaymentInfoInput() postData:" + postData);

        // The body is sent as a POST, so none of the parameters appear in the URL.
        webView.postUrl(paymentInfoUrl, EncodingUtils.getBytes(postData, "BASE64"));
    }

    /**
     * 決済完了画面の読み込み
     */
    private void loadCoinPurchaseComplete2() {

        // Same shared parameters as the input page, plus the coinId stored by startPurchase.
        String postData = buildCommonParams() + "&coinId=" + coinId;
        RuntimeLog.d("loadCoinPurchaseComplete() postData:" + postData);

        webView.postUrl(coinPurchaseCompleteUrl, EncodingUtils.getBytes(postData, "BASE64"));
    }

    /** 言語、ローカライズ変数、アプリＩＤ、決済ＩＤ、価格をURLパラメータに付加*/
    private String buildCommonParams() {
        // Takes the first two characters of the locale string, so "ja_JP" gives "ja"; a locale
        // string shorter than two characters would throw.
        String lang = getResources().getConfiguration().locale.toString().substring(0, 2);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the first six characters of the IMSI; getIMSI must return at least six characters
        // or substring throws.
        String simOperator = UniqueIdUtil.getIMSI(tm).substring(0, 6);
        // 必要に応じて共通でパラメータを渡す
        String postData = "lang=" + lang;
        postData = postData + "&hni=" + simOperator;
        postData = postData + "&appId=" + appId;
        postData = postData + "&paymentId=" + paymentId2;
        postData = postData + "&price=" + price;

        return postData;
    }

    /**
     * ボタン種別とサービスIDに応じたグループで決済処理起動
     * @param paymentId 決済象品ID
     * @param coinId コインID
     * @param btnType ボタン種別
     */
    private void startPurchase(String paymentId, int coinId, int btnType) {

        // Saved so that loadCoinPurchaseComplete2 can post it after onActivityResult reports
        // RESULT_OK.
        this.coinId = coinId;

        // A new PurchaseMain is created for each request and replaces the previous one.
        purchaseMain = new PurchaseMain(getApplicationContext(), this, null, null);
        // The static orientation is set from the activity's requested orientation before the
        // purchase starts.
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getRequestedOrientation()) {
            PurchaseMain.setOrientation("portrait");
        } else {
            PurchaseMain.setOrientation("landscape");
        }

        // Button type -1 picks a group code by service ID (12 gives "D", 18 gives "M", any other
        // gives "8"); type 1 always uses "M".
        switch (btnType) {
        case -1:
            if (ServiceManager.getInstance().getServiceId() == 12) {
                purchaseMain.startSocialGamePurchase(paymentId, coinId,
                        "D", appId);
            } else if (ServiceManager.getInstance().getServiceId() == 18) {
                purchaseMain.startSocialGamePurchase(paymentId, coinId,
                        "M", appId);
            } else {
                purchaseMain.startSocialGamePurchase(paymentId, coinId,
                        "8", appId);
            }
            break;

        case 1:
            purchaseMain.startSocialGamePurchase(paymentId, coinId,
                    "M", appId);
            break;
        // Any other button type starts nothing.
        default:
            break;
        }
    }

    /**
     * Cookieからsession_keyを取得
     * @return session_key
     */
    private String getSessionKey2() {

        // Reads the login session cookie for the server address; the result is expected to be in
        // "name=value" form.
        String tmpLoginSessionKey = ResourceLoader.getCookie(getApplicationContext(),
                ServiceManager.getInstance().getServerAddress(), true, true);
        RuntimeLog.d("getSessionKey() loginSessionKey:" + tmpLoginSessionKey);
        // Takes the text between the first and second "=", so "k=abc" gives "abc"; a cookie
        // without "=" throws here.
        String loginSessionKey = tmpLoginSessionKey.split("=")[1];

        // Puts the login value under the purchase cookie name, which onCreate then sets for the
        // store's "game/" path.
        String purchaseSessionKey = "ryoma_app_store_session_key" + "="
                + loginSessionKey;
        RuntimeLog.d("getSessionKey() purchaseSessionKey:" + purchaseSessionKey);
        return purchaseSessionKey;
    }
}
