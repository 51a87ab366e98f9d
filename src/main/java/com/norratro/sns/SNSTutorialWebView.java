/*
 * Tutorial variant of GameMenuWebView: after the base initialize it forces software rendering,
 * prefers cached pages, makes the background transparent, registers its own vividruntime bridge
 * and loads the given URL. Its bridge close calls and a back press with nowhere to go all post
 * message 458755 to the Handler from initialize. initialize must run before any back key or bridge
 * call, since both use handler2.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.norratro.utils.android.RuntimeLog;

/**
 * チュートリアル用のGameMenuWebView.
 * 
 * 
 */
public class SNSTutorialWebView extends GameMenuWebView {
    /** Handler. */
    private Handler handler2;
    /** 戻るキートラッキング. */
    private boolean backKeyTracking = false;

    public SNSTutorialWebView(Context context) {
        super(context);
    }

    /**
     * キーイベント.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // Back acts only on an unrepeated down followed by an up while tracked; the up goes
            // back through history or, when that isn't possible or mReceivedError is set, posts
            // message 458755 with no payload.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                backKeyTracking = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && backKeyTracking) {
                backKeyTracking = false;
                if (canGoBack() && mReceivedError == false) {
                    RuntimeLog.d("dispatchKeyEvent() goBack()");
                    goBack();// 履歴を戻る
                } else {
                    // メニューを閉じる
                    RuntimeLog.d("dispatchKeyEvent() HANDLER_TYPE_VIEW_SWITCH");
                    handler2.sendMessage(handler2.obtainMessage(458755));
                }
            }
            // Every back event is consumed; other keys go to the superclass handling.
            return true;
        default:
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * ビュー初期化.
     */
    public void initialize(Handler handler,
            String appId,
            String orientation,
            String cookieUrl,
            String url,
            ProgressBar pb,
            String title) {
        super.initialize(handler, appId, orientation, cookieUrl, pb, title);
        
        try {
            // setLayerType is looked up by reflection, so where it is missing the catch only logs;
            // where present it forces software rendering.
            getClass().getMethod("setLayerType", int.class, Paint.class).invoke(this, View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            RuntimeLog.d("Exception e:" + e.toString());
        }
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy even when expired and goes to the network
        // only when none exists.
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Registered as vividruntime, so the tutorial page reaches TutorialJI's close methods
        // through that name.
        addJavascriptInterface(new TutorialJI(), "vividruntime");
        // Color 0 is fully transparent, so whatever lies behind the view shows through.
        setBackgroundColor(0);
        // Stored before the load starts, so back presses and bridge calls from the page find a
        // Handler.
        handler2 = handler;
        RuntimeLog.d("set() url:" + url);
        loadUrl(url);
    }

    /**
     * チュートリアル用のJavascriptInterface.
     * 
     * 
     */
    public class TutorialJI extends GameMenuJI {

        /**
         * Sends the URL as the payload of message 458755; the no-argument form below sends none,
         * so the Handler can tell them apart.
         */
        @JavascriptInterface
        public void closeTransparentView(String url) {
            RuntimeLog.d("closeTransparentView() url:" + url);
            // ゲームメニューを閉じる
            handler2.sendMessage(handler2.obtainMessage(458755, url));
        }

        @JavascriptInterface
        public void closeTransparentView() {
            RuntimeLog.d("closeTransparentView()");
            // ゲームメニューを閉じる
            handler2.sendMessage(handler2.obtainMessage(458755));
        }
    }
}
