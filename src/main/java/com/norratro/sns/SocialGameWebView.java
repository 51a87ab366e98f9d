/*
 * Hosts a social-game page in a web view: set() extends the user agent, installs a client that
 * filters navigation and exposes a JavaScript bridge, and the first time the view becomes visible
 * it loads or posts to the start URL. Every filtered navigation passes through checkLoadingUrl,
 * which sends jacket URLs, and game URLs for other app ids, to the handler as messages instead of
 * loading them. The handler given to set() is shared by key handling, URL checks and the bridge,
 * so set() must run before the view is shown or receives keys. The bridge forwards purchase
 * requests to the handler and schedules or cancels alarms through AlarmUtil.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.alarm.AlarmConstans;
import com.norratro.alarm.AlarmUtil;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.ServiceQuery;

import org.apache.http.util.EncodingUtils;

public class SocialGameWebView extends JacketView implements noProguardInterface {

    /** UAタイプ. Amazonストア */
    private static final String UA_TYPE_AMAZON          = "amz-web";
    /** UAタイプ. Googleストア */
    private static final String UA_TYPE_GOOGLE          = "and-web";
    /** UAタイプ. コンソール */
    private static final String UA_TYPE_CONSOLE         = "and-con";
    /** UAタイプ. 非ストアアプリ */
    private static final String UA_TYPE_NON_MARKET      = "non-con";

    /** UA拡張書式 */
    private static final String UA_EXPANSION_FORMAT     = " GGEE/%s (%s; %s)";

    /** SNS用URL(HTTP) */
    private static final String URL_SNS_HTTP        = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTP);
    /** SNS用URL(HTTPS) */
    private static final String URL_SNS_HTTPS       = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS);
    /** ソーシャルゲーム用URL(HTTP) */
    private static final String URL_SOCIAL_GAME_HTTP    = RegionManager.getInstance().getSocialGame(RegionManager.TYPE_URL_HTTP);
    /** ソーシャルゲーム用URL(HTTPS) */
    private static final String URL_SOCIAL_GAME_HTTPS   = RegionManager.getInstance().getSocialGame(RegionManager.TYPE_URL_HTTPS);

    /**
     * Error page that onReceivedError loads; its %locale% token is passed through
     * ServiceQuery.replaceLocale first.
     */
    private static final String URL_ERROR_NOJACKET =
        "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";

    /**
     * Receives every message this view and its bridge send; null until set() runs.
     */
    private Handler     mHandler        = null;
    /**
     * App id of the running game; checkAppId compares game URLs against it and the bridge returns
     * it to pages.
     */
    private String      mAppId          = null;
    /**
     * Cleared by the first onVisibilityChanged call that finds the view shown, so the start page
     * loads once per instance.
     */
    private boolean     mIsFirst        = true;
    /** アクティビティ生成後、一回目に読み込むURL. */
    private String      mFirstUrl       = null;
    /** アクティビティ生成後、一回目のポストデータ. */
    private String      mFirstPostData  = null;
    /**
     * URL loaded by loadGameTopUrl; set by setFirstLoadUrl and by setGameTopUrl, and whichever
     * runs last wins.
     */
    private String      mGameTopUrl     = null;

    /**
     * None of the constructors configures the view, so set() must follow construction.
     */
    public SocialGameWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public SocialGameWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SocialGameWebView(final Context context) {
        super(context);
    }

    /**
     * The user agent is read before super.set() and rebuilt from that string; if the package
     * lookup throws, the string is written back without the extension.
     */
    public void set(final Handler handler, final String appId, final String orientation, final String cookieUrl, final ProgressBar progressbar, final String title) {
        String UA = getSettings().getUserAgentString();

        super.set(handler, appId, orientation, cookieUrl, progressbar);
        setProgressbarVisibleThreshold(100);

        StringBuffer sb = new StringBuffer(UA);
        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Example: versionName 1.2, versionCode 5 and service id 12 append " GGEE/1.2
            // (amz-web; 5)"; ids 14 or 16 give and-con, 18 gives non-con, and any other id gives
            // and-web.
            if (ServiceManager.getInstance().getServiceId() == 12) {
                sb.append(String.format(UA_EXPANSION_FORMAT, pi.versionName, UA_TYPE_AMAZON, pi.versionCode));
            } else if (ServiceManager.getInstance().getServiceId() == 14
                    || ServiceManager.getInstance().getServiceId() == 16) {
                sb.append(String.format(UA_EXPANSION_FORMAT, pi.versionName, UA_TYPE_CONSOLE, pi.versionCode));
            } else if (ServiceManager.getInstance().getServiceId() == 18) {
                sb.append(String.format(UA_EXPANSION_FORMAT, pi.versionName, UA_TYPE_NON_MARKET, pi.versionCode));
            } else {
                sb.append(String.format(UA_EXPANSION_FORMAT, pi.versionName, UA_TYPE_GOOGLE, pi.versionCode));
            }
        } catch (Exception e) {
            RuntimeLog.e("Failed to expasion UA.");
        }
        RuntimeLog.d("set() UA:" + sb.toString());
        getSettings().setUserAgentString(sb.toString());

        mHandler    = handler;
        mAppId      = appId;
        // Client and bridge are attached after mHandler and mAppId are set, because both read
        // those fields.
        setWebViewClient(new SocialGameWebViewClient(getContext()));
        addJavascriptInterface(new SocialGameWebView.SocialGameJI(), "vividruntime");
    }

    @Override
    public boolean dispatchKeyEvent (final KeyEvent event) {
        // BACK is consumed only on an ACTION_UP that follows an unrepeated ACTION_DOWN; every
        // other BACK event falls through to the default branch, as do all other keys.
        boolean retval = true;

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                mBackKeyTracking = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
                mBackKeyTracking = false;
                if (canGoBack()) {
                    RuntimeLog.d("dispatchKeyEvent() goBack()");
                    goBack();
                } else {
                    RuntimeLog.d("dispatchKeyEvent() HANDLER_TYPE_VIEW_SWITCH");
                    // With no history left, message 393217 is sent to the handler instead of
                    // letting the base class handle BACK.
                    mHandler.sendMessage(mHandler.obtainMessage(393217));
                }
                RuntimeLog.d("dispatchKeyEvent() return true");
                // キーイベントの通知
                return true;
            }
        default:
            retval = super.dispatchKeyEvent(event);
            break;
        }

        return retval;
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // 初めて表示された時に起動時のURLを読み込みます。
    	RuntimeLog.d("onVisibilityChanged() visibility:" + visibility + " isShown():" + isShown());
        // Runs once: the first call that sees isShown() true loads the start URL, and later
        // visibility changes do nothing here.
        if (true == mIsFirst && isShown()) {
            mIsFirst = false;

            // A stored first URL takes precedence over the default game URL and is cleared so it
            // is not reused.
            String url = ServiceUrls.getSocialGameUrl();
            if (mFirstUrl != null) {
                url = mFirstUrl;
                mFirstUrl = null;
            }
            RuntimeLog.d("onVisibilityChanged() url:" + url);
            // if post url exists then execute postUrl
            if (mFirstPostData != null) {
                // With post data set, postUrl is called directly without checkLoadingUrl; without
                // it, loadUrlWithCheck may hand the URL to the handler instead of loading it.
                postUrl(url, EncodingUtils.getBytes(mFirstPostData, "BASE64"));
                mFirstPostData = null;
            } else {
                loadUrlWithCheck(url);
            }
        }
    }

    /**
     * 起動時のURLを指定します。
     * @param url 起動時のURL
     */
    protected void setFirstLoadUrl(String url) {
        // Takes effect only if called before the view is first shown; it also becomes the game top
        // URL unless setGameTopUrl is called later.
        mFirstUrl = url;
        mGameTopUrl = url;
    }

    /**
     * 起動時の post するデータを設定します。<br>
     * データが設定されるとソーシャルゲームのアプリ起動時に post でページを表示します。
     * @param postData postデータ
     */
    protected void setFirstPostData(String postData) {
        // Read only on the first showing, together with the first URL or the default game URL.
        mFirstPostData = postData;
    }

    /**
     * ゲームメニューのURLを設定します。<br>
     * セットするとゲームメニューボタン押下時にロードされるURLとなります。
     * @param url ゲームトップのURL
     */
    public void setGameTopUrl(String url) {
        mGameTopUrl = url;
    }

    @Override
    protected void loadGameTopUrl() {
        // Does nothing while no top URL has been set.
        if (mGameTopUrl != null)
            loadUrl(mGameTopUrl);
    }

    /**
     * Returns true only when checkLoadingUrl let the URL through and loadUrl was called; false
     * means it went to the handler or an exception was logged.
     */
    public boolean loadUrlWithCheck(final String url) {
        boolean retval = false;

        try {
            if (!checkLoadingUrl(url)) {
                loadUrl(url);
                retval = true;
            }
        } catch (Exception e) {
            RuntimeLog.e("loadUrlWithCheck error", e);
        }

        return retval;
    }

    @Override
    public void reload() {
        String currentUrl = getUrl();

        RuntimeLog.d("reload() currentUrl:" + currentUrl);
        if (null == currentUrl || 0 == currentUrl.length() || currentUrl.startsWith("file:///android_asset/")) {
            // currentUrlが存在しない場合(WebViewが生成された直後の場合等)、アセット上のエラーページの場合は、改めてトップページをロードし直す
            loadUrlWithCheck(ServiceUrls.getSocialGameUrl());
            RuntimeLog.d("loadUrlWithCheck(URLInfo.getSocialGameAddress())");
        } else {
            super.reload();
            RuntimeLog.d("super.reload()");
        }
    }

    /* WebViewClient */
    private class SocialGameWebViewClient extends JacketWebViewClient {

        public SocialGameWebViewClient(final Context context) {
            super(context);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            RuntimeLog.d("onPageStarted() url:" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            RuntimeLog.d("onPageFinished() url:" + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            RuntimeLog.d("onReceivedError() ecode:" + errorCode + ", url:" + failingUrl);
            // onRecievedErrorProcess handles the error first; only when it returns false does this
            // view flag the error, load the localized asset page with the default game URL as
            // second argument, and clear the cache including disk files.
            if (!onRecievedErrorProcess(view, errorCode, description, failingUrl)) {
                // エラーページフラグを立てる
                setReceivedError(true);
                String errorUrl = ServiceQuery.replaceLocale(getContext(), URL_ERROR_NOJACKET);
                loadAssetsErrorPage(errorUrl, ServiceUrls.getSocialGameUrl());
                // キャッシュクリア
                clearCache(true);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading (final WebView view, final String url) {
            RuntimeLog.d("shouldOverrideUrlLoading() url:" + url);
            // Returning true cancels the navigation, which happens for jacket URLs and for game
            // URLs whose app id differs from mAppId; the check has already sent those to the
            // handler.
            if (checkLoadingUrl(url)) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /** 読み込むURLをチェックします. */
    private boolean checkLoadingUrl (final String url) {
        // True means the URL was sent to the handler and must not load. Jacket prefixes are tested
        // before game prefixes; asset URLs and all other URLs return false and load normally. A
        // null URL throws inside the try, is logged, and returns false.
        boolean retval = false;

        try {
            if (url.startsWith(URL_SNS_HTTP) || url.startsWith(URL_SNS_HTTPS)) {
                mHandler.sendMessage(mHandler.obtainMessage(393217, url));
                retval = true;
            } else if (url.startsWith(URL_SOCIAL_GAME_HTTP) || url.startsWith(URL_SOCIAL_GAME_HTTPS)) {
                retval = checkAppId(url);
            } else if (url.startsWith("file:///android_asset/")) {
                // アセット上のページは何もしない
            }
        } catch (Exception e) {
            RuntimeLog.e("checkLoadingUrl error", e);
        }

        return retval;
    }

    /**
     * Cuts the game prefix off the URL, drops any query and compares the rest with mAppId.
     * Example: prefix + "abc?x=1" gives "abc"; if mAppId is "abc" the result is false and the page
     * loads, otherwise message 327684 with the URL and message 2 with "abc" are sent and the
     * result is true. The loop body runs at most once, since every path breaks.
     */
    private boolean checkAppId (final String url) {
        boolean retval = false;
        String targetAppId = "";

        // URLからappIdを取得
        if (url.startsWith(URL_SOCIAL_GAME_HTTP)) {
            targetAppId = url.substring(URL_SOCIAL_GAME_HTTP.length());

        } else if (url.startsWith(URL_SOCIAL_GAME_HTTPS)) {
            targetAppId = url.substring(URL_SOCIAL_GAME_HTTPS.length());
        }
        while (true) {
            if (targetAppId == null) {
                break;
            }
            int l = targetAppId.indexOf("?");
            if (-1 != l) {
                targetAppId = targetAppId.substring(0, l);
            }
            RuntimeLog.d("checkAppId() appId:" + targetAppId);

            // appIdを比較
            if (mAppId.equals(targetAppId)) {
                break;
            }
            try {
                Message msg = mHandler.obtainMessage(327684, url);
                mHandler.sendMessage(msg);
                msg = mHandler.obtainMessage(2, targetAppId);
                mHandler.sendMessage(msg);
                retval = true;
                break;
            } catch (Exception e) {
                RuntimeLog.e("checkAppId() Exception e:" + e.toString());
            }
            break;
        }

        return retval;
    }

    /** Basic Webview Interface for JavaScript */
    public class SocialGameJI extends JI {
        /**
         * Shared by both openPurchaseView overloads, so any call within 2000 ms of an accepted one
         * is ignored.
         */
        boolean lockOpenPurchase = false;

        public SocialGameJI() {
            super();
        }

        /**
         * Lets page scripts read the app id passed to set().
         */
        @JavascriptInterface
        public String getGameAppId() {
            return mAppId;
        }

        @JavascriptInterface
        public void openPurchaseView(final String paymentID, final String appId) {
            RuntimeLog.d("SocialGameJI openPurchaseView(String, String) paymentId:" + paymentID + " appId:" + appId);

            // ダブルクリックをガード
            if (!lockOpenPurchase) {
                lockOpenPurchase = true;

                // The handler receives {paymentID, appId, price}; this overload always sends price
                // "0".
                String[] param = new String[] {paymentID, appId, "0"};
                mHandler.sendMessage(mHandler.obtainMessage(458753, param));
                // The helper thread only schedules the unlock on the handler, so lockOpenPurchase
                // is reset on the handler's thread 2000 ms later.
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        mHandler.postDelayed(new Runnable(){
                                                 @Override
                                                 public void run(){
                                                     lockOpenPurchase = false;
                                                 }
                                             }, 2000);
                    }
                }).start();
            }
        }

        @JavascriptInterface
        public void openPurchaseView(final String paymentID, final String appId, final int price) {
            RuntimeLog.d("SocialGameJI openPurchaseView(String, String, Int) paymentId:" + paymentID + " appId:" + appId + " price:" + price);

            // ダブルクリックをガード
            if (!lockOpenPurchase) {
                lockOpenPurchase = true;

                String[] param = new String[] {paymentID, appId, "0"};
                try {
                    // Example: price 500 is sent as "500", where the two-argument overload sends
                    // "0".
                    param[2] = Integer.toString(price);
                } catch (Exception e) {
                    param[2] = Integer.toString(0);
                }

                mHandler.sendMessage(mHandler.obtainMessage(458753, param));
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        mHandler.postDelayed(new Runnable(){
                                                 @Override
                                                 public void run(){
                                                     lockOpenPurchase = false;
                                                 }
                                             }, 2000);
                    }
                }).start();
            }
        }


        /**
         * Acts only when mAppId matches ServiceManager's app id and otherwise returns before
         * touching any alarm; if that comparison throws, the error is logged and the alarm is
         * still set or removed.
         */
        @JavascriptInterface
        public void AlarmNotification(int notificationID, int time, String message, int bootType) {
            RuntimeLog.d("SocialGameJI AlarmNotification() notificationID:" + notificationID +
                    " time:" + time + " message:" + message + " bootType:" + bootType);
            int launchType = AlarmConstans.LAUNCH_TYPE_SNS;

            try {
                if (!mAppId.equals(ServiceManager.getInstance().getAppId())) {
                    RuntimeLog.d("trial not support alarm");
                    return; // Trial not supported
                }
            } catch (Exception e) {
                RuntimeLog.e("alarm error", e);
            }

            // A negative time cancels the alarm with this id instead of setting one.
            if (time < 0) {
                AlarmUtil.removeAlarm(getContext(), notificationID);
            } else {
                if (2 == bootType) {
                    launchType = AlarmConstans.LAUNCH_TYPE_GAME;
                }
                // time is multiplied by 1000 as a long, so 3000000 becomes 3000000000 without int
                // overflow; bootType 2 selects the game launch type, any other value the SNS type.
                AlarmUtil.setAlarm(getContext(), (time * 1000L), notificationID, AlarmConstans.ACTION_TYPE_NOTIFICATIN, launchType, message);
            }
        }

        /**
         * Same negative-time rule as AlarmNotification, but without the app-id check, and alarms
         * are keyed by mAppId together with the notification id.
         */
        @JavascriptInterface
        public void AlarmNotificationBanner(int notificationID, int time, String message, String title, String banner) {
            RuntimeLog.d("SocialGameJI AlarmNotification() notificationID:" + notificationID +
                    " time:" + time + " message:" + message +  " title:" + title + " banner:" + banner);

            if (time < 0) {
                AlarmUtil.removeAlarmBanner(getContext(), mAppId, notificationID);
            } else {
                AlarmUtil.setAlarmBanner(getContext(), (time * 1000L), notificationID, mAppId, message, title, banner);
            }
        }
    };
}
