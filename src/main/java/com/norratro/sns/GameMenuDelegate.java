/*
 * Base for menu strategies. The concrete createWebView overload stores the activity, appId,
 * version, listener and direct-play flag, then initBase builds a GameMenuWebView using the current
 * screen orientation. Lifecycle hooks and isSplashAnimating default to doing nothing or false, so
 * subclasses override only what they need.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SubMenu;
import android.widget.ProgressBar;

import com.norratro.utils.android.RuntimeLog;

public abstract class GameMenuDelegate {

    private Activity activity;
    private String appId;
    private String version;
    private String orientation;

    /**
     * Helper for subclass implementations of the abstract overloads: title is stored as the
     * version and openMenu as the direct-play flag.
     */
    protected GameMenuWebView createWebView(Activity activity, String appId, String cookieUrl, ProgressBar p,
                                          String title, boolean openMenu, Handler handler, GameMenuListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.version = title;
        this.listener = listener;
        this.directPlay = openMenu;

        return initBase(cookieUrl, p, handler);
    }


    private GameMenuListener listener;
    private boolean directPlay = false;

    protected Activity getActivity() {
        return activity;
    }

    protected Context getContext() {
        return activity;
    }

    protected String getAppId() {
        return appId;
    }
    protected String getVersion() {
        return version;
    }
    protected String getOrientation() {
        return orientation;
    }
    protected GameMenuListener getListener() {
        return listener;
    }
    protected boolean isDirectPlay() {
        return directPlay;
    }
    /**
     * With this default the controller's splash waits end at once.
     */
    protected boolean isSplashAnimating() {
        return false;
    }

    /**
     * orientation is "portrait" unless the configuration reports landscape. Any exception while
     * building the view is swallowed, so the result can be null.
     */
    private GameMenuWebView initBase(String cookieUrl, ProgressBar p, Handler handler) {
        GameMenuWebView gameMenuWebView = null;
        try {
            RuntimeLog.d("initBase");
            orientation = "portrait";

            try {
                if (getContext().getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE)
                {
                    orientation = "landscape";
                }
            } catch (Exception e) {
            }

            gameMenuWebView = new GameMenuWebView(getContext());
            gameMenuWebView.initialize(handler, appId, orientation, cookieUrl, p, version);
            gameMenuWebView.setActivity(activity);
        } catch (Exception e) {
        }
        return gameMenuWebView;
    }

    protected void onInit() { }
    protected void onReady() { }
    protected void onStartHook() { }
    protected void onResumeHook() { }
    protected void onPauseHook() { }
    protected void onStopHook() { }
    protected void onDestroyHook() { }

    /*
     * Abstract method
     * */

    public abstract GameMenuWebView createWebView(Activity act, String id, String cookieUrl, String title, Handler handler,
                                                  GameMenuListener listener);
    public abstract GameMenuWebView createWebView(Activity act, String id, String cookieUrl, String title,
                                               String version, boolean openMenu, Handler handler,
                                                  GameMenuListener listener);
    public abstract void onLaunch();
    public abstract void onMenuAction(int type);
    public abstract void onGameLaunch(Activity activity, String menu);
    public abstract void onMessage(Message msg);
    public abstract void onKeyEvent(KeyEvent event);

    /**
     * Receives the "more" submenu before the controller adds its own items to it.
     */
    public abstract void addMenuItems(SubMenu menu3);
}
