/*
 * Connects a TrialWebView running a game to the rest of the app. The constructor keeps the view
 * and builds a TicketHandler on the view's context. init then stores the GameCallback and passes
 * gameHandler and the intent's appid to the view. Messages sent to gameHandler are routed by their
 * what code to the ticket launcher, to launchApp, or to the callback for restart, close and
 * purchase. init must run before any message that reaches the callback, because callback stays
 * null until then.
 */
package com.norratro.webgame;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.AbstractGameLauncher;
import com.norratro.utils.android.RuntimeLog;

/**
 * GameWebController<br />
 */
public class GameWebController {
    private TrialWebView webView;

    private TicketHandler ticketHandler;

    private GameCallback callback;
    
    /**
     * mGameHandler<br />
     */
    private final Handler gameHandler = new Handler() {
        public void handleMessage(Message msg) {
            RuntimeLog.d("mGameHandler: msg.what:" + msg.what);
            try {
                switch (msg.what) {
                case 2:
                    // Messages without an obj are skipped rather than passed on as null.
                    if (msg.obj != null) {
                        ticketHandler.launchRuntime((String) msg.obj, null);
                    }
                    break;
                case 3:
                    if (msg.obj != null) {
                        ticketHandler.launchMarket((String) msg.obj, null);
                    }
                    break;
                case 458753:
                    RuntimeLog.d("HANDLER_TYPE_OPEN_PURCHASE_VIEW");
                    // obj must be a String array of at least three items: payment ID, app ID and
                    // price.
                    String[] object = (String[]) msg.obj;
                    openPurchaseView(object[0], object[1], object[2]);
                    break;
                case 524289:
                    restart();
                    break;
                case 6:
                    close();
                    break;
                case 327684:
                case 327686:
                case 393217:
                case 393218:
                case 393219:
                    RuntimeLog.e("HANDLER_TYPE not support what:" + msg.what);
                    break;
                case 327685:
                    // obj must be a String array holding the class name and then the market URL.
                    String[] object2 = (String[]) msg.obj;
                    launchApp(object2[0], object2[1]);
                    break;
                case 458754:
                case 458755:
                    RuntimeLog.e("HANDLER_TYPE not support what:" + msg.what);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * コンストラクタ
     * 
     * @param setWebView 表示先のWebView
     */
    GameWebController(TrialWebView setWebView) {
        RuntimeLog.D("Constructor");
        this.webView = setWebView;
        // getContext reads the web view, so this line must follow the assignment above.
        this.ticketHandler = new TicketHandler(getContext());
    }

    /**
     * コンテキストを取得する
     * 
     * @return コンテキスト.
     */
    private Context getContext() {
        return this.webView.getContext();
    }

    /**
     * ゲーム実行<br />
     * 
     * @param set
     *            callback
     * @param setIntent
     *            インテントオブジェクト
     */
    void init(GameCallback set, Intent setIntent) {
        try {
            this.callback = set;

            RuntimeLog.d("init set call");

            // URLのセット
            String appId = setIntent.getStringExtra("appid");
            
            this.webView.set(gameHandler, appId, "portrait", ServiceManager.getInstance().getServerAddress(), null, "");
        } catch (Exception e) {
            RuntimeLog.e("init error", e);
        }
    }
    
    /**
     * ソーシャルゲームのURLを取得する
     * 
     * @param setIntent インテントオブジェクト
     * @return URL文字列
     */
    String getSocialGameUrl(Intent setIntent) {
        String url = null;
        try {
            String socialGame = RegionManager.getInstance().getSocialGame(RegionManager.TYPE_URL_HTTP);
            String appid = setIntent.getStringExtra("appid");
            // If the intent has no appid, string concatenation appends the text "null"; on an
            // exception the method returns null.
            url = socialGame + appid;
        } catch (Exception e) {
            RuntimeLog.e("getSocialGameUrl error", e);
        }
        return url;
    }

    /**
     * Restart<br />
     */
    void restart() {
        // callback is set only by init, so calling this earlier throws NullPointerException, which
        // gameHandler swallows.
        this.callback.onRestart();
    }

    /**
     * 終了処理
     *
     */
    void close() {
        this.callback.onClose();
    }

    /**
     * 指定されたクラスのアプリを起動する.<br />
     * 起動できない場合はマーケットURLを開く.
     * 
     * @param className
     *            クラス名
     * @param marketUrl
     *            マーケットURL
     */
    private void launchApp(String className, String marketUrl) {
        try {
            // className must have the form package/activity, so "a.b/a.b.Main" targets package a.b
            // and class a.b.Main. With no slash, classInfo[1] throws and control falls to the
            // market fallback.
            String[] classInfo = className.split("/");

            Intent newIntent = new Intent();
            newIntent.setClassName(classInfo[0], classInfo[1]);
            // NEW_TASK lets the start succeed from a context that is not an Activity.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.putExtra("playtype", "direct");

            getContext().startActivity(newIntent);
        } catch (Exception e) {
            // Reached when the split fails or the activity cannot start. The market URL is opened
            // instead, and if that fails too, only a log line is left.
            Intent viewer = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
            try {
                viewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(viewer);
            } catch (Exception e1) {
                RuntimeLog.e("jacket_browserLaunch url:" + marketUrl);
            }
        }
    }

    /**
     * 決済画面オープンの処理.<br />
     * コールバックに通知する.
     * 
     * @param paymentId
     *            商品ID
     * @param appId
     *            アプリID
     * @param price
     *            価格
     */
    private void openPurchaseView(String paymentId, String appId, String price) {
        RuntimeLog.D("openPurchaseViewAbstract() paymentId:" + paymentId + " appId:" + appId);
        // price is unused, and the callback receives no item details.
        this.callback.onPurchase();
    }

    /**
     * TicketHandler.
     *
     */
    private class TicketHandler extends AbstractGameLauncher {

        /**
         * コンストラクタ
         *
         * @param setContext コンテキスト.
         */
        protected TicketHandler(Context setContext) {
            super(setContext);
        }

        /**
         * Offline状態
         *
         * @param isOffline
         */
        @Override
        public void setOffline(boolean isOffline) {
        }

        /**
         * Current app
         *
         */
        @Override
        public void launchCurrentApp() {
        }
    }
}
