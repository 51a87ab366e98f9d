/*
 * Hosts a JavaScript-enabled WebView that posts app and device parameters to a page and exposes a
 * bridge object named vividruntime to page scripts. Each constructor runs init, and callers then
 * call setActivity and set before loadUrlAddData, because set builds the post body, user agent,
 * cookie and storage path that the load depends on. Most bridge calls are turned into numbered
 * messages for the Handler given to set, so page actions run on that Handler's thread. JSON
 * commands go through a JacketJSCommand whose listener can load URLs, reserve a history clear,
 * post messages, or block on mArg until the view becomes visible. The inner WebViewClient hands
 * non-web links to other apps and replaces failed loads with a locale-specific asset error page.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.BackHistoryWebViewClient;
import com.norratro.utils.HistoryClearWebViewClient;
import com.norratro.utils.JSCommandInterface;
import com.norratro.utils.android.CallbackDispatcher;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.ResourceLoader;
import com.norratro.utils.service.ServiceQuery;
import com.norratro.utils.service.TrackerMars;
import com.norratro.utils.service.UniqueIdUtil;
import com.norratro.utils.service.UrlLauncher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.util.EncodingUtils;

/**
 * Web view for GGEE jacket.
 */
public class JacketView extends WebView {
    /** ゲーム用URL */
    protected static final String URL_LOCAL_ADDRESS = "file:///android_asset/ggee/jacket/%locale%/";
    /** エラー画面URL */
    private static final String URL_ERROR = URL_LOCAL_ADDRESS + "view/error.html";
    /** プログレスバー表示閾値初期値 */
    private static final int PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT = 36;
    /** アクティビティ */
    private Activity mActivity;
    /** ハンドラー */
    private Handler mHandler;
    /** アプリケーションID */
    private String mAppID;
    /** 追加ポストデータ */
    private String mAddPostdata = "";
    /** 方向 */
    private String mOrientation;
    /** クッキーURL */
    private String mCookieurl;
    /** ポストデータ */
    private String mPostdata;
    /** ユーザーエージェント */
    private String mUserAgent;
    /** プログレスバー */
    private ProgressBar mProgressBar = null;
    /** 同期オブジェクト */
    private UtilArgument mArg = null;
    /** バックボタン判定フラグ */
    protected boolean mBackKeyTracking = false;
    /** ReceivedError フラグ */
    protected boolean mReceivedError = false;
    /** WebChromeClient */
    private GameWebChromeClient mWebChromeClient;
    /** 履歴を見てバックする WebViewClient */
    private BackHistoryWebViewClient mWebViewClientBase;
    /** JSCommand 用 I/F */
    private JSCommandInterface mJSCommandInterface;

    /**
     * Each constructor runs init, so the settings, bridge and clients exist however the view is
     * created or inflated.
     */
    public JacketView(Context context) {
        super(context);
        init();
    }

    public JacketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JacketView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * ビュー初期化.
     */
    public void init() {
        // Reset before the clients are attached; dispatchKeyEvent only steps back through history
        // while this flag is false.
        mReceivedError = false;
        // Routed through the overridden setWebViewClient, which keeps the client in
        // mWebViewClientBase when it is a BackHistoryWebViewClient; goBack and the clearHistory
        // listener use that reference.
        setWebViewClient(new JacketWebViewClient(getContext()));
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
       
        WebSettings settings = getSettings();
        RuntimeLog.d("JacketWebView setting");
        // JavaScript must be on for page scripts to call the vividruntime bridge at all.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        RuntimeLog.d("JacketWebView setting end");
        // Default factory for the command objects used by _command; setJSCommandInterface can
        // replace it, and every _command call builds a new object from whichever factory is
        // current.
        mJSCommandInterface = new JSCommandInterface() {
            @Override
            public JacketJSCommand makeJSCommand() {
                return new JacketJSCommand();
            }
        };
        // Pages reach JI as window.vividruntime; on newer platform levels only methods marked
        // @JavascriptInterface are callable from script.
        addJavascriptInterface(new JI(), "vividruntime");

        // The chrome client starts with a threshold of 36 on the 0-100 scale that
        // setProgressbarVisibleThreshold uses; set later supplies the ProgressBar it drives.
        mWebChromeClient = new GameWebChromeClient();
        mWebChromeClient.setVisibleThreshold(PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT);
        setWebChromeClient(mWebChromeClient);
        // Taking focus lets key events, including the back key, reach dispatchKeyEvent.
        requestFocus();
    }

    /**
     * アクティビティ登録.
     * 
     * @param activity
     *            アクティビティ
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * アクティビティ取得.
     * 
     * @return アクティビティ
     */
    private Activity getActivity() {
        return mActivity;
    }

    /**
     * キーイベントハンドラ.
     * 
     * @param event
     *            キーイベント
     * @return true:処理済み false:未処理
     * @see android.webkit.WebView#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        RuntimeLog.d("JacketWebView dispatchKeyEvent" + ":" + event.getKeyCode() + " " + event);
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // Back is handled as a pair: only a first, non-repeated ACTION_DOWN arms
            // mBackKeyTracking, and only an ACTION_UP while armed acts, so a held key's repeats or
            // an up whose down went elsewhere do nothing.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                mBackKeyTracking = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
                mBackKeyTracking = false;
                // With history available and no recorded error it navigates back; otherwise it
                // tries to finish the hosting Activity, and if the context is not an Activity the
                // cast failure is swallowed.
                if (canGoBack() && mReceivedError == false) {
                    RuntimeLog.d("goBack");
                    goBack();
                } else {
                    try {
                        ((Activity)getContext()).finish();
                    } catch(Exception e) {}
                }
            }
            // Every back event is consumed, the down included, so WebView's own back handling
            // never runs; all other keys go to the superclass.
            return true;
        default:
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // A client of another type is passed on to the WebView but not stored, so
        // mWebViewClientBase keeps whatever it held before.
        if (client instanceof BackHistoryWebViewClient) {
            mWebViewClientBase = (BackHistoryWebViewClient)client;
        }
        super.setWebViewClient(client);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void goBack() {
        // The stored client is told before the history step so it can act on the back navigation
        // first.
        if (mWebViewClientBase != null) {
            mWebViewClientBase.onGoBack(this);
        }
        super.goBack();
    }

    /**
     * 表示非表示切り替わり.
     * 
     * @param changedView
     *            対象ビュー
     * @param visibility
     *            VISIBLE:表示 GONE:非表示
     * @see android.webkit.WebView#onVisibilityChanged(android.view.View, int)
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming VISIBLE releases a thread blocked in onAuthorized by signalling mArg with true;
        // exceptions from signal are ignored.
        if (visibility == VISIBLE) {
            try {
                if (mArg != null) {
                    mArg.signal(true);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 設定.
     * 
     * @param handler
     *            ハンドラ
     * @param appId
     *            アプリケーションID
     * @param orientation
     *            方向
     * @param cookieUrl
     *            クッキーURL
     * @param pb
     *            プログレスバー
     */
    public void set(Handler handler,
            String appId,
            String orientation,
            String cookieUrl,
            ProgressBar pb) {
        // Must run before loadUrlAddData and before any bridge call that posts to mHandler, since
        // both read the values stored here; a null orientation makes the equals check below throw.
        mHandler = handler;
        mAppID = appId;
        mOrientation = orientation;
        mCookieurl = cookieUrl;
        mProgressBar = pb;
        // The chrome client gets the ProgressBar so load progress can be shown against its
        // threshold.
        mWebChromeClient.setProgressBar(mProgressBar);
        // Used only to pass to UniqueIdUtil.getIMSI when the post body is built.
        TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        mUserAgent = ServiceQuery.getUserAgent();
        RuntimeLog.d("userAgent :" + mUserAgent);
        // The agent from ServiceQuery replaces the WebView default for every request this view
        // makes.
        getSettings().setUserAgentString(mUserAgent);
        // Runs after mCookieurl is assigned, because setJacketCookie reads it.
        setJacketCookie();
        // DOM storage goes under the package's folder on external storage; with a storage root of
        // /sdcard this is /sdcard/Android/data/<package>/files/localstorage.
        String externalStoragePath = Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/" + getContext().getPackageName() + "/files/localstorage";
        RuntimeLog.d("LocalStorage: " + externalStoragePath);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabasePath(externalStoragePath);
        // Orientation becomes vh: exactly "portrait" gives 1, and any other value, "landscape"
        // included, gives 2.
        String vh = "1";
        if (mOrientation.equals("portrait")) {
            vh = "1";
        } else {
            vh = "2";
        }
        // The body is key=value pairs joined by "&": application ID, vh, package name, the
        // ServiceQuery query string, then identifiers from UniqueIdUtil; values are appended as
        // given.
        mPostdata = "applicationId=" + mAppID
                    + "&vh=" + vh
                    + "&packageName=" + getContext().getPackageName()
                    + "&" + ServiceQuery.getQuery()
                    + "&imsi=" + UniqueIdUtil.getIMSI(tm)
                    + "&imei=" + UniqueIdUtil.getUniqueID(getContext());
    }

    /**
     * 追加ポストデータ設定.
     * 
     * @param addPostData
     *            追加ポストデータ
     */
    public void setAddPostData(String addPostData) {
        // An empty string adds nothing; a null here makes the length check in loadUrlAddData
        // throw, which its catch only logs.
        mAddPostdata = addPostData;
    }

    /**
     * ビューを表示する.
     */
    public void visibleAnimation() {
        RuntimeLog.d("start visibleAnimation");
        // Making the view VISIBLE also runs onVisibilityChanged, which releases any thread waiting
        // in onAuthorized.
        setVisibility(VISIBLE);
    }

    /**
     * URLを読み込む.
     * 
     * @param url
     *            URL
     * @see android.webkit.WebView#loadUrl(java.lang.String)
     */
    public void loadUrlAddData(String url) {
        // Loads by POST: the body from set plus, when the extra data is non-empty, "&" and that
        // data, e.g. "applicationId=7&vh=1&..." followed by "&ref=top".
        RuntimeLog.d("loadUrl url:" + url);
        try {
            String postdata = mPostdata;
            if (mAddPostdata.length() > 0) {
                postdata += "&" + mAddPostdata;
            }
            RuntimeLog.d("post data:" + postdata);
            // The string is turned into bytes through EncodingUtils and posted; any exception is
            // logged and the load does not happen.
            super.postUrl(url, EncodingUtils.getBytes(postdata, "BASE64"));
        } catch (Exception e) {
            RuntimeLog.d("wrong url: " + e.getMessage());
        }
    }

    /**
     * Set Jacket Cookie.
     * 
     */
    private void setJacketCookie() {
        // Hands the base URL from ServiceUrls and the cookie value from set to ResourceLoader; a
        // failure is printed and the view goes on without the cookie.
        RuntimeLog.d("Jacket setJacketCookie start");
        try {
            ResourceLoader.setCookie(ServiceUrls.getJacketViewBaseUrl(), mCookieurl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 
     * リソースの取得に失敗したことを設定する.<br>
     * 
     * <pre>
     * false -&gt; 戻るを有効にする＝戻り先に成功しているページが存在する場合は、そのページに遷移する
     * true -&gt; 戻るを無効にする＝戻り先にエラーページを表示させる
     * </pre>
     * 
     * @param receivedError
     *            フラグ 無視する
     */
    public void setReceivedError(boolean receivedError) {

    }

    /**
     * プログレスバー表示閾値設定.
     * 
     * @param threshold
     *            閾値(0-100)
     */
    public void setProgressbarVisibleThreshold(int threshold) {
        // Replaces the initial threshold of 36 on the chrome client.
        RuntimeLog.d("setProgressbarVisibleThreshold() threshold:" + threshold);
        mWebChromeClient.setVisibleThreshold(threshold);
    }

    /**
     * Viewを設定する.
     * 
     * @param view
     *            View
     */
    public void setTransmissionBgView(View view) {
        // Forwarded unchanged to the chrome client, which holds the background view.
        mWebChromeClient.setTransmissionBgView(view);
    }

    /**
     * JSCommand用インターフェースの切り替え.
     * 
     * @param jsCommandInterface
     *            JSCommand用インターフェース
     */
    public void setJSCommandInterface(JSCommandInterface jsCommandInterface) {
        // Later _command calls build their commands from this factory; a null factory makes
        // _command throw.
        mJSCommandInterface = jsCommandInterface;
    }

    /**
     * 共通web view処理.<br>
     * 概要：ゲーム公式サイトをWebviewに表示する。
     * 
     */
    protected void loadGameTopUrl() {
        // Only logs here; being protected, it can be overridden, and the showGameTop listener call
        // lands in it.
        RuntimeLog.d("loadGameTopUrl not support");
    }

    /**
     * Empty hook that ticket_openLocalMenu runs before posting its Handler message; subclasses may
     * override it.
     */
    protected void openLocalMenu() {
    }

    /**
     * Assetsのエラーページを読み込む.
     * 
     * @param error_url
     *            エラーページ
     * @param history_url
     *            戻るで戻るページ
     */
    public void loadAssetsErrorPage(String error_url, String history_url) {
        try {
            String filename = "file:///android_asset/";
            BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open(
                    error_url.substring(filename.length())), "UTF-8"));
            String linedata = null;
            StringBuilder sb = new StringBuilder();
            while ((linedata = reader.readLine()) != null) {
                // A newline is added back after each line because readLine drops line endings.
                sb.append(linedata).append("\n");
            }
            // The asset URL serves as base so relative links resolve inside the asset folder, and
            // history_url becomes the history entry that back returns to.
            loadDataWithBaseURL(error_url, sb.toString(), "text/html", "UTF-8", history_url);
        } catch (Exception e) {
            // A missing asset or too short a URL is only logged, and the current page stays.
            RuntimeLog.d("onReceivedError() e:" + e.toString());
        }
    }

    /**
     * オンラインブリッジクラス.<br>
     * 説明：JavaScript と連携するブリッジクラス<br>
     * 
     */
    public class JI implements noProguardInterface {

        /** JSコマンドの処理後に起動されるリスナー */
        JacketJSCommand.Listener mCompleteListener = new JacketJSCommand.Listener() {
            // Loads a URL that a command asks for; a null URL is skipped and a load failure is
            // logged.
            @Override
            public void loadUrl(String url) {
                RuntimeLog.d("onComplete msg:" + url);
                if (url != null) {
                    try {
                        JacketView.this.loadUrl(url);
                    } catch (Exception e) {
                        RuntimeLog.e("JSCommand load url error", e);
                    }
                }
            }

            // Reported to the Handler as message 524289 with no payload.
            @Override
            public void onTrialUnsupported() {
                mHandler.sendMessage(mHandler.obtainMessage(524289));
            }

            // Blocks the calling thread until mArg is signalled, with true from
            // onVisibilityChanged when the view turns VISIBLE or false from the error callback
            // below; mArg is cleared afterwards so a later visibility change has nothing to
            // signal.
            @Override
            public void onAuthorized() {
                mArg = new UtilArgument();
                mArg.waitResult();
                mArg = null;
            }

            // Releases a waiting onAuthorized with false and drops mArg; with no one waiting
            // nothing happens.
            @Override
            public void onTwitterError() {
                if (mArg != null) {
                    mArg.signal(false);
                    mArg = null;
                }
            }

            // Only a HistoryClearWebViewClient can reserve a history clear; with any other client,
            // or none, the request is dropped.
            @Override
            public void clearHistory() {
                if (mWebViewClientBase != null && mWebViewClientBase instanceof HistoryClearWebViewClient) {
                    ((HistoryClearWebViewClient)mWebViewClientBase).reserveClearHistory();
                }
            }

            // Delegates to loadGameTopUrl, so a subclass override decides what showing the game
            // top means.
            @Override
            public void showGameTop() {
                loadGameTopUrl();
            }

            // The message string rides as the payload of message 524290.
            @Override
            public void onPurchaseClosed(String msg) {
                mHandler.sendMessage(mHandler.obtainMessage(524290, msg));
            }
        };

        /**
         * 表示領域幅取得.
         * 
         * @return 表示領域幅
         */
        @JavascriptInterface
        public int jacket_displayWidth() {
            // Returns this view's width in pixels as laid out, which is 0 before the first layout.
            return getWidth();
        }

        /**
         * 表示領域高さ取得.
         * 
         * @return 表示領域高さ
         */
        @JavascriptInterface
        public int jacket_displayHeight() {
            // Returns this view's height in pixels, 0 before the first layout, like the width
            // above.
            return getHeight();
        }

        /**
         * 表示領域追加.
         * 
         */
        @JavascriptInterface
        public void jacket_viewAdd(String id,
                int x,
                int y,
                int width,
                int height,
                boolean transparent) {
        }

        /**
         * 表示領域削除.
         * 
         */
        @JavascriptInterface
        public void jacket_viewRemove(String id) {
            // The id is ignored; the Handler receives message 6 with a null object.
            RuntimeLog.d("jacket_viewRemove");
            // 引数なし
            Message msg = mHandler.obtainMessage(6, null);
            mHandler.sendMessage(msg);
        }

        /**
         * 表示領域表示・非表示設定.
         * 
         */
        @JavascriptInterface
        public void jacket_viewSetVisibility(String id, boolean visible) {
        }

        /**
         * 表示領域配置設定.
         * 
         */
        @JavascriptInterface
        public void jacket_viewSetLayout(String id, int x, int y, int width, int height) {
        }

        /**
         * 表示領域URL読み込み.
         * 
         */
        @JavascriptInterface
        public void jacket_viewLoadUrl(String id, String url) {
        }

        /**
         * ストア起動.
         * 
         * @param id
         *            アプリケーションID
         */
        @JavascriptInterface
        public void jacket_storeLaunch(String id) {
            RuntimeLog.d("jacket_storeLaunch appid:" + id);
            // The application ID travels as the obj of message 3; the Handler decides what
            // launching the store means.
            Message msg = mHandler.obtainMessage(3, id);
            mHandler.sendMessage(msg);
        }

        /**
         * Intent.ACTION_VIEW でURL読み込み.
         * 
         */
        @JavascriptInterface
        public void jacket_browserLaunch(String url) {
            RuntimeLog.d("jacket_browserLaunch uri_name:" + url);
            // Opens the URL in whichever app handles ACTION_VIEW; if none does, or the start
            // fails, the exception is logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                RuntimeLog.e("jacket_browserLaunch url:" + url, e);
            }
        }

        /**
         * スクリーンショット取得.
         * 
         */
        @JavascriptInterface
        public void jacket_screenshotTake() {
        }

        /**
         * スクリーンショットアップロード.
         * 
         */
        @JavascriptInterface
        public void jacket_screenshotUpload() {
        }

        /**
         * ゲーム起動.
         * 
         * @param id
         *            アプリケーションID
         */
        @JavascriptInterface
        public void jacket_launchGameByID(String id) {
            RuntimeLog.d("jacket_launchGameByID appid:" + id);
            // The ID is sent as the obj of message 2, and the Handler performs the launch.
            Message msg = mHandler.obtainMessage(2, id);
            mHandler.sendMessage(msg);
        }

        /**
         * アプリ起動.
         * 
         * @param name
         *            アプリ名
         * @param url
         *            URL
         */
        @JavascriptInterface
        public void jacket_launchApp(String name, String url) {
            RuntimeLog.d("jacket_launchApp name:" + name + " url:" + url);
            // Name and URL are packed into a two-element String array, name at index 0 and URL at
            // index 1, as the payload of message 327685.
            String[] args = new String[2];
            args[0] = name;
            args[1] = url;
            Message msg = mHandler.obtainMessage(327685, args);
            mHandler.sendMessage(msg);
        }

        /**
         * Cookie同期.
         */
        @JavascriptInterface
        public void jacket_syncCookie() {
            CookieSyncManager syncManager = null;
            try {
                // CookieSyncManager.getInstance throws IllegalStateException until createInstance
                // has run, so the first call creates the instance.
                syncManager = CookieSyncManager.getInstance();
            } catch (IllegalStateException e) {
                syncManager = CookieSyncManager.createInstance(getContext());
            }
            // Pushes cookies held in memory out to persistent storage.
            syncManager.sync();
        }

        /**
         * パラメータセット.
         * 
         */
        @JavascriptInterface
        public void jacket_setLaunchParameter(String param) {
            try {
                // The raw parameter string goes out as message 327684; failures are swallowed.
                mHandler.sendMessage(mHandler.obtainMessage(327684, param));
            } catch (Exception e) {

            }
        }

        /**
         * パラメータセット.
         * 
         */
        @JavascriptInterface
        public void jacket_setTrialLaunchParameter(String param) {
            try {
                // Same as jacket_setLaunchParameter but with message 327687, so the Handler can
                // tell the two apart.
                mHandler.sendMessage(mHandler.obtainMessage(327687, param));
            } catch (Exception e) {

            }
        }

        /**
         * ランタイムバージョン取得.
         * 
         * @return ランタイムバージョン
         */
        @JavascriptInterface
        public int jacket_getRuntimeVersion() {
            // Pages get 0 when ServiceQuery fails, since the error is only logged.
            int version = 0;
            try {
                version = ServiceQuery.getVersionCode();
            } catch (Exception e) {
                RuntimeLog.e("jacket_getRuntimeVersion error:" + e.toString());
            }
            return version;
        }

        /**
         * アプリ初期化.
         */
        @JavascriptInterface
        public void jacket_initializeApp() {
            RuntimeLog.d("jacket_initializeApp");
            try {
                // Message 327686 with a null payload; failures are swallowed.
                mHandler.sendMessage(mHandler.obtainMessage(327686, null));
            } catch (Exception e) {
            }
        }

        /**
         * URLを別タブで開く.
         * 
         * @param url
         *            URL
         */
        @JavascriptInterface
        public void jacket_launchURL(final String url) {
            // Posted to the Handler because bridge methods arrive on a WebView background thread;
            // the launcher gets the app ID from set and 0.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    UrlLauncher tracker = new UrlLauncher(getContext(), mAppID, 0);
                    tracker.launch(url);
                }
            });
        }

        /**
         * TICKET対応 ゲーム内メニュー起動.
         */
        @JavascriptInterface
        public void ticket_openLocalMenu(boolean value) {
            RuntimeLog.d("ticket_openLocalMenu:" + value);
            // Only true acts: the local hook runs first, then message 327682 goes to the Handler;
            // false is logged and ignored.
            if (value == true) {
                openLocalMenu();
                mHandler.sendMessage(mHandler.obtainMessage(327682, null));
            }
        }

        /**
         * アプリ情報取得.
         * 
         * @param key
         *            アプリ情報取得を行う値
         * @return アプリ情報取得結果
         */
        @JavascriptInterface
        public String jacket_getAppInfo(String key) {
            RuntimeLog.d("jacket_getAppInfo:" + key);
            String value = "";
            try {
                // The key must be a decimal integer: "1" returns TrackerMars app info, any other
                // number logs a warning, and non-numeric keys or failures return the empty string.
                switch (Integer.parseInt(key)) {
                case 1:
                    value = TrackerMars.getAppInfo(getContext());
                    break;
                default:
                    RuntimeLog.w("unknown type:" + key);
                    break;
                }
            } catch (Exception e) {
                RuntimeLog.d("jacket_getAppInfo error e:" + e.toString());
            }
            return value;
        }

        /**
         * アプリID取得.
         * 
         * @return アプリID
         */
        @JavascriptInterface
        public String jacket_getAppId() {
            // Read from the ServiceManager singleton rather than the mAppID stored by set.
            return ServiceManager.getInstance().getAppId();
        }

        /**
         * HHID取得.
         * 
         * @return HHID
         */
        @JavascriptInterface
        public String jacket_getHhid() {
            // Derived by UniqueIdUtil from the context and the app ID stored by set, so set must
            // run first.
            return UniqueIdUtil.getHhid(getContext(), mAppID);
        }

        /**
         * クリップボードセット.
         * 
         * @param str
         *            クリップボードにセットする文字列
         */
        @JavascriptInterface
        public void jacket_setClipboardText(final String str) {
            try {
                // CallbackDispatcher carries the Handler and the text; the callback gets the text
                // back as task, casts it to String and puts it on the clipboard, and any failure
                // is swallowed.
                CallbackDispatcher setText = new CallbackDispatcher(mHandler, str);
                setText.setCallback(new CallbackDispatcher.Callback(){
                    @Override
                    public void onResult(Object task) {
                        ClipboardManager clip = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText((String)task);
                    }});
                setText.dispatchCallback();
            } catch(Exception e) {}
        }

        /**
         * Toastを表示する.
         * 
         * @param msg
         *            表示文字列
         */
        @JavascriptInterface
        public void jacket_showToast(final String msg) {
            try {
                // Same dispatch pattern as the clipboard call, showing the string in a long Toast;
                // failures are swallowed.
                CallbackDispatcher showToast = new CallbackDispatcher(mHandler, msg);
                showToast.setCallback(new CallbackDispatcher.Callback(){
                    @Override
                    public void onResult(Object task) {
                        Toast.makeText(getContext(), (String)task, Toast.LENGTH_LONG).show();
                    }});
                showToast.dispatchCallback();
            } catch(Exception e) {}
        }

        /**
         * コマンドを受け取る.
         * 
         * @param msg
         *            コマンド文字列（JSON形式)
         */
        @JavascriptInterface
        public void _command(String msg) {
            RuntimeLog.d("postMessage msg:" + msg);
            // Each message gets a fresh command from the current factory, wired to
            // mCompleteListener; the raw JSON, app ID, this view, Handler and Activity are all
            // handed to executeEX.
            JacketJSCommand command = mJSCommandInterface.makeJSCommand();
            command.setListener(mCompleteListener);
            command.executeEX(msg, mAppID, JacketView.this,
                    mHandler, getActivity());
        }
    }

    /**
     * JacketView 用 WebViewClient.
     * 
     * 
     */
    public class JacketWebViewClient extends HistoryClearWebViewClient {
        private Context context;

        /**
         * The context is used only to start activities for URLs the view should not load itself.
         */
        public JacketWebViewClient(Context ctx) {
            this.context = ctx;
        }

        /**
         * FormResubmission.
         * 
         * @param view
         *            View
         * @param dontResend
         *            dontResendメッセージ
         * @param resend
         *            resendメッセージ
         * @see android.webkit.WebViewClient#onFormResubmission(android.webkit.WebView,
         *      android.os.Message, android.os.Message)
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            RuntimeLog.d("onFormResubmission view:" + view
                    + " dontResend:" + dontResend
                    + " resend:" + resend);
            // Resends the form data without asking, so reloading or going back to a POSTed page
            // repeats the POST, including loadUrlAddData's body.
            resend.sendToTarget();
        }

        /**
         * URLを読み込む.
         * 
         * @param view
         *            View
         * @param url
         *            URL
         * @return false:URLロード true:URLロードしない
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
         *      java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any scheme that starts with neither http nor file, such as market: or tel:, goes to
            // ACTION_VIEW and is never loaded here, and true is returned even when no app takes
            // it; https starts with http and stays in the view.
            if (!url.startsWith("http") && !url.startsWith("file")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                } catch (Exception e) {
                    // ignore
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * エラー受信.
         * 
         * @param view
         *            View
         * @param errorCode
         *            エラーコード
         * @param description
         *            エラー詳細
         * @param failingUrl
         *            エラーURL
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView,
         *      int, java.lang.String, java.lang.String)
         */
        @Override
        public void onReceivedError(WebView view,
                int errorCode,
                String description,
                String failingUrl) {
            // When the base client's onRecievedErrorProcess returns false, the failed page is
            // replaced by the error page, with the %locale% part of URL_ERROR filled in by
            // ServiceQuery.replaceLocale.
            if (!onRecievedErrorProcess(view, errorCode, description, failingUrl)) {
                setReceivedError(true);
                view.loadUrl(ServiceQuery.replaceLocale(getContext(), URL_ERROR));
            }
        }

        /**
         * ページ遷移開始.
         * 
         * @param view
         *            View
         * @param url
         *            URL
         * @param favicon
         *            ビットマップ
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
         *      java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * ページ遷移完了.
         * 
         * @param view
         *            View
         * @param url
         *            URL
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         *      java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
