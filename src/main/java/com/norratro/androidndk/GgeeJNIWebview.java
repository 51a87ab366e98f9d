/*
 * Manages up to two overlay WebViews, one per type slot, inside a container frame from GgeeJNI,
 * and reports page events back through GgeeJNI.js_callback. The static entry points check the
 * type, update the shared slot array and visible count under the class lock, then post view work
 * to the UI thread with runOnUiThread. Each ViewData owns a layout, WebView and progress bar that
 * exist only after its create() has run on the UI thread. create(type, ...) must therefore come
 * first for a type, or the other entry points do nothing or return -5. Load errors are stored per
 * slot and read back once by getRecivedError, and on large screens each load sends a JavaScript
 * rescale to the page.
 */
package com.norratro.androidndk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class GgeeJNIWebview
{
    /**
     * Per-slot state for one overlay WebView. The error code and error page strings are read and
     * written under this object's monitor, because the static setters run on the caller's thread
     * while WebView callbacks run on the UI thread.
     */
    private static class ViewData {
        RelativeLayout mLayout;
        WebView mWebView;
        ProgressBar mProgressBar;
        String mUrl;
        /**
         * Slot index, passed as the first argument to every js_callback from this view.
         */
        int mType;
        /**
         * Last WebView error code, where 0 means none is pending; getErrorCode clears it when
         * read.
         */
        int mErrorCode;
        String mErrorBaseURL;
        String mErrorHTML;
        /**
         * Visibility as last requested through the static setVisibility; it is changed only under
         * the class lock, which keeps mVisibleCount consistent.
         */
        boolean mVisible;

        /**
         * Requested frame in pixels, applied only in tablet mode; a negative w or h makes the
         * WebView fill the layout instead.
         */
        int mX;
        int mY;
        int mW;
        int mH;
        /**
         * Both flags are armed together by addScaleFlg; the first is consumed when progress
         * reaches 33 and the second when the page finishes, so updateScale can run twice per load.
         */
        boolean mScaleFlg;
        boolean mTabletMode = false;
        boolean mScaleFinishFlag;
        /**
         * Set by destroy so that a scale callback still pending after removal does nothing.
         */
        boolean mIsDestroy = false;

        /**
         * Runs on the caller's thread inside the static create and only stores geometry and tablet
         * mode; the views are built later by create() on the UI thread.
         */
        ViewData(int type, int x, int y, int w, int h) {
            mType = type;
            mErrorCode = 0;
            mScaleFlg = false;
            mX = x;
            mY = y;
            mW = w;
            mH = h;
            Resources res = GgeeJNI.getContext().getResources();
            int size = (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

            // 3:LARGE 4:XLARGE
            if(size >= Configuration.SCREENLAYOUT_SIZE_LARGE){
                mTabletMode = true;
            }
        }

        /**
         * Must run on the UI thread, which the static create arranges. The layout starts GONE
         * inside the shared container, so nothing shows until setVisibility(true).
         */
        void create() {
            Context context = GgeeJNI.getContext();

            // Layout
            mLayout = new RelativeLayout(context);
            mLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                                ViewGroup.LayoutParams.FILL_PARENT);
            GgeeJNI.getWebviewView().addView(mLayout, param);

            // create web view (each type)
            mWebView = new WebView(context) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    boolean result = true;
                    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                        if(event.getAction() == KeyEvent.ACTION_UP){
                            byte[] output = new byte[1];
                            GgeeJNI.js_callback(mType, "{\"type\":5,\"option\":\"\"}", "", output);
                        }
                    }else{
                        result = super.dispatchKeyEvent(event);
                    }

                    return result;
                }
            };

            // A transparent background lets whatever is behind the container show through until
            // the page paints.
            mWebView.setBackgroundColor(0);
            // setLayerSoftware is marked for API 11, and it is called only on API levels 14 to 16,
            // all of which are above that.
            if(android.os.Build.VERSION.SDK_INT == 14 ||
                android.os.Build.VERSION.SDK_INT == 15 ||
                android.os.Build.VERSION.SDK_INT == 16)
            {
                setLayerSoftware();
            }
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // Link processing of events
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    mProgressBar.setProgress(newProgress);

                    // The first progress report at 33 or above after loadURL consumes mScaleFlg
                    // and rescales once, before the page has finished loading.
                    if(newProgress >= 33)
                    {
                        if(mScaleFlg)
                        {
                            mScaleFlg = false;
                            updateScale();
                        }
                    }
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                    setErrorCode(errorCode);
                    String error_baseurl;
                    String error_html;
                    synchronized (ViewData.this) {
                        error_baseurl = mErrorBaseURL;
                        error_html = mErrorHTML;
                    }
                    if (error_baseurl != null && error_html != null && !error_html.isEmpty()) {
                        view.loadDataWithBaseURL(error_baseurl, error_html, "text/html", "utf-8", null);
                    }
                }
                @Override
                public void onPageStarted (WebView view, String url, Bitmap favicon) {
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                @Override
                public void onPageFinished (WebView view, String url) {
                    mProgressBar.setVisibility(View.GONE);
                    // This is the second rescale point, run once when the page finishes.
                    if(mScaleFinishFlag)
                    {
                        mScaleFinishFlag = false;
                        updateScale();
                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result;
                    if (url.startsWith("http://") ||
                        url.startsWith("https://") ||
                        url.startsWith("file://"))
                    {
                        result = super.shouldOverrideUrlLoading(view, url);
                    }else{
                        result = true;
                        try{
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }catch(Exception e){
                        }
                    }

                    return result;
                }
            });

            // Exposed to page scripts as vividruntime. WebView calls these methods on a background
            // thread, so reloadStart posts its WebView call to the UI thread, while close and
            // proxy call js_callback directly.
            class JSI {
                ViewData mViewData;
                public JSI(ViewData vd) {
                    mViewData = vd;
                }
                @JavascriptInterface
                public void reloadStart(){
                    GgeeJNI.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Loads the URL last recorded by loadURL, not the URL of the current
                            // page.
                            mViewData.mWebView.loadUrl(mViewData.mUrl);
                        }
                    });
                }
                @JavascriptInterface
                public void close(){
                    // One-byte output buffer passed to js_callback; its contents are not read
                    // here.
                    byte[] output = new byte[1];
                    GgeeJNI.js_callback(mViewData.mType, "close", "", output);
                }
                @JavascriptInterface
                public void proxy(String func, String val){
                    byte[] output = new byte[1];
                    // Forwards any name and value from the page, so proxy('buy','1') becomes
                    // js_callback(type, "buy", "1", output).
                    GgeeJNI.js_callback(mViewData.mType, func, val, output);
                }
            }
            mWebView.addJavascriptInterface(new JSI(ViewData.this), "vividruntime");
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(false);
            settings.setDatabaseEnabled(true);

            // The setter exists only from API 16 onward, so older levels keep the platform
            // default.
            if(Build.VERSION.SDK_INT >= 16){
                settings.setAllowUniversalAccessFromFileURLs(false);
            }

            // loading
            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
            mProgressBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                 ViewGroup.LayoutParams.WRAP_CONTENT);
            param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            param1.addRule(RelativeLayout.CENTER_VERTICAL);
            mProgressBar.setLayoutParams(param1);
            mProgressBar.setMax(100);

            // There are three placements. A tablet with a size gets a fixed w by h box at margins
            // x and y. A phone with a size centres the WebView at wrap_content and ignores all
            // four values. A negative w or h fills the layout.
            if(mW >= 0 && mH >= 0){
                if(mTabletMode){
                    RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(mW, mH);
                    param2.leftMargin = mX;
                    param2.topMargin = mY;
                    mLayout.addView(mWebView, param2);
                }else{
                    RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                         ViewGroup.LayoutParams.WRAP_CONTENT);
                    param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    param2.addRule(RelativeLayout.CENTER_VERTICAL);
                    mLayout.addView(mWebView, param2);
                }
            }else{
                mLayout.addView(mWebView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                          ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Added last, so the spinner draws above the WebView.
            mLayout.addView(mProgressBar);
        }

        /**
         * Sets mIsDestroy first, then moves focus to the unfocus view before detaching the layout,
         * so the detached WebView does not keep focus.
         */
        void destroy() {
            try{
                mIsDestroy = true;
                // unfocus
                GgeeJNI.getWebviewUnfocusView().requestFocus();

                FrameLayout view = GgeeJNI.getWebviewView();
                mLayout.removeAllViews();
                view.removeView(mLayout);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        /**
         * Showing the view gives the WebView focus, so it receives the Back key handled above.
         * Hiding it hands focus to the unfocus view before the layout goes GONE.
         */
        void setVisibility(boolean visible) {
            try{
                if (visible) {
                    mWebView.requestFocus();
                    mLayout.setVisibility(View.VISIBLE);
                } else {
                    // unfocus
                    GgeeJNI.getWebviewUnfocusView().requestFocus();
                    mLayout.setVisibility(View.GONE);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Reads and clears the code, so a second call without a new error returns 0.
         */
        synchronized int getErrorCode() {
            int ec = mErrorCode;
            mErrorCode = 0;
            return ec;
        }
        synchronized void setErrorCode(int ec) {
            mErrorCode = ec;
        }

        /**
         * Called on the UI thread right after loadUrl, so both flags are set before that load
         * reports progress or finishes. On tablets the WebView stays hidden until updateScale
         * shows it.
         */
        synchronized void addScaleFlg() {
            mScaleFlg = true;
            mScaleFinishFlag = true;
            if(mTabletMode){
                // once hidden and display it when loaded
                mWebView.setVisibility(View.INVISIBLE);
            }
        }
        /**
         * Works only on tablets before destroy. It fits the 640x960 game area into the unfocus
         * view's drawing rect. When height limits the fit, w is the game width times hScale;
         * otherwise w is the full display width. For example, a 1536x1920 rect gives wScale 2.4
         * and hScale 2.0, so w = 1280, and at scaledDensity 2 the scale is 1280/640 = 2.0.
         */
        synchronized void updateScale() {
            if(mTabletMode && !mIsDestroy){
                mWebView.setVisibility(View.VISIBLE);
                mWebView.requestFocus();

                WindowManager wm = (WindowManager)GgeeJNI.getContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics defDm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(defDm);

                Rect rc = new Rect();
                GgeeJNI.getWebviewUnfocusView().getDrawingRect(rc);
                float w;
                float h;
                float wScale = ((float)rc.right / (float)GAME_WIDTH);
                float hScale = ((float)rc.bottom / (float)GAME_HEIGHT);

                if(hScale < wScale){
                    w = (float)Math.floor((double)(GAME_WIDTH * hScale));
                }else{
                    w = (float)defDm.widthPixels;
                }

                // page scale relative to a 320dp wide layout, capped at 2
                float scale = w / (320 * defDm.scaledDensity);

                // Values above 2 are capped, and the WebView switches to overview mode with a wide
                // viewport; for example, w 1600 at scaledDensity 2 gives 2.5, which is sent as
                // 2.0.
                if(scale > 2f){
                    scale = 2f;
                    mWebView.getSettings().setLoadWithOverviewMode(true);
                    mWebView.getSettings().setUseWideViewPort(true);
                }

                // The page must define a global updateScale function for this call, for example
                // javascript:updateScale(1.125), to have any effect.
                String javascriptString = "javascript:updateScale(" + scale + ")";
                mWebView.loadUrl(javascriptString);
            }
        }
        @TargetApi(11)
        private void setLayerSoftware() {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Reference game size that updateScale fits into the screen.
     */
    private static final int GAME_WIDTH = 640;
    private static final int GAME_HEIGHT = 960;

    /**
     * Valid types are 0 and 1, and every entry point checks this range.
     */
    private static final int MAX_TYPE = 2;
    private static ViewData[] mViewData = new ViewData[MAX_TYPE];
    /**
     * Number of slots whose mVisible is true; the shared container is shown only while this is
     * nonzero.
     */
    private static int mVisibleCount;

    /**
     * Returns 0 on success and also when the slot already exists, in which case nothing changes;
     * an out-of-range type gives -5. The slot is filled at once so later calls find it, while the
     * views are built on the UI thread.
     */
    public static synchronized int create(int type, int x, int y, int w, int h) {
        int result = 0;
        if(type >= 0 && MAX_TYPE > type){
            if(mViewData[type] != null){
            }else{
                final ViewData viewdata = new ViewData(type, x, y, w, h);
                mViewData[type] = viewdata;
                GgeeJNI.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        viewdata.create();
                    }
                });
            }
        }else{
            result = -5;
        }
        return result;
    }
    /**
     * Clears the slot and adjusts the count under the lock, then on the UI thread tears down the
     * views and hides the container if no slot is still visible. Bad types and empty slots are
     * ignored.
     */
    public static synchronized void destroy(int type) {
        if(type >= 0 && MAX_TYPE > type){
            final ViewData viewdata = mViewData[type];
            if(viewdata != null)
            {
                mViewData[type] = null;
                if (viewdata.mVisible) {
                    mVisibleCount -= 1;
                }
                // The count is copied while locked, so the posted task uses the value from this
                // call and not a later one.
                final int visible_count = mVisibleCount;
                GgeeJNI.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        viewdata.destroy();
                        GgeeJNI.getWebviewView().setVisibility(visible_count!=0?View.VISIBLE:View.GONE);
                    }
                });
            }
        }
    }
    /**
     * Stores the base URL and HTML to show on the next load error. Returns 0, or -5 if the type is
     * out of range or the slot was never created; null or empty HTML disables the error page.
     */
    public static synchronized int setErrorPage(int type, String url, String data) {
        int result = -5;
        if(type >= 0 && MAX_TYPE > type){
            ViewData viewdata = mViewData[type];
            if (viewdata != null) {
                synchronized (viewdata) {
                    viewdata.mErrorBaseURL = url;
                    viewdata.mErrorHTML = data;
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 when the change is applied or already in place, and -5 for a bad type or missing
     * slot. Only real changes touch mVisibleCount, so repeated calls with the same value leave the
     * count unchanged.
     */
    public static synchronized int setVisibility(int type, final boolean visibility) {
        int result = -5;
        if(type >= 0 && MAX_TYPE > type){
            final ViewData viewdata = mViewData[type];
            if (viewdata != null) {
                if (viewdata.mVisible == visibility)
                {
                    result = 0;
                } else {
                    viewdata.mVisible = visibility;
                    if (visibility)
                    {
                        mVisibleCount += 1;
                    } else {
                        mVisibleCount -= 1;
                    }
                    final int visible_count = mVisibleCount;
                    GgeeJNI.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            viewdata.setVisibility(visibility);
                            GgeeJNI.getWebviewView().setVisibility(visible_count!=0?View.VISIBLE:View.GONE);
                        }
                    });
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Returns -1 for a bad type and -2 for a missing slot; otherwise it returns the stored code
     * minus 2 and clears it. With no pending error this is 0 - 2 = -2, the same as a missing slot,
     * and ERROR_HOST_LOOKUP (-2) comes back as -4.
     */
    public static synchronized int getRecivedError(int type) {
        int result = -1;
        if(type >= 0 && MAX_TYPE > type){
            result = -2;
            ViewData viewdata = mViewData[type];
            if(viewdata != null){
                result = viewdata.getErrorCode() - 2;
            }
        }
        return result;
    }

    /**
     * Records the URL for reloadStart, then loads it and arms the scale flags on the UI thread.
     * Tasks from runOnUiThread run in order, so a load requested after create() finds the WebView
     * already built.
     */
    public static synchronized void loadURL(int type, String url) {
        if(type >= 0 && MAX_TYPE > type){
            final ViewData viewdata = mViewData[type];
            if(viewdata != null){
                // record url
                viewdata.mUrl = url;
                GgeeJNI.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        viewdata.mWebView.loadUrl(url);
                        viewdata.addScaleFlg();
                    }
                });
            }
        }
    }
    public static synchronized void addJavascriptInterface(int type, String name) {
    }
}
