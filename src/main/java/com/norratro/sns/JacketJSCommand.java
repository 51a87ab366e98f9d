/*
 * Handles one message posted from page JavaScript. doInBackground parses a three-element JSON
 * array (iframe info, command JSON, tag), runs the command named by the command's "cmd" field and
 * returns a result string; onPostExecute then routes that string to the Listener. The params array
 * carries the message at index 0, the app id at 1, a View at 2, a Handler at 3 and an Activity at
 * 4. A result beginning with "http" becomes a page load, a result beginning with "gametop" shows
 * the game top, and any other result is sent back to the page as a postMessage call built by
 * getCallbackMsg. setListener must be called before execution, because both the commands and
 * onPostExecute call mListener.
 */
package com.norratro.sns;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.norratro.alarm.AlarmUtil;
import com.norratro.facebook.FacebookManager;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.AsyncTaskEx;
import com.norratro.utils.android.ProgressDialogHelper;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.SchemeUrlHandler;
import com.norratro.utils.service.TwitterUtil;
import com.norratro.utils.service.UniqueIdUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScriptインターフェースクラス
 */
public class JacketJSCommand<Params, Progress, Result> extends AsyncTaskEx<Object, Void, String> implements noSdkProguardInterface {
    /**
     * リスナ
     */
    interface Listener {
        /**
         * トライアルモードではサポートしない機能が呼ばれた際に呼ばれます。
         */
        void onTrialUnsupported();
        /**
         * Twitterの認証に成功した際に呼び出されます。
         */
        void onAuthorized();
        /**
         * Twitterの送信に失敗した際に呼ばれます。
         */
        void onTwitterError();
        /**
         * 課金モーダルを閉じた際に呼ばれます。
         * @param result 課金結果
         */
        void onPurchaseClosed(String result);
        /**
         * JSコールで渡されたURL を読み込む際に呼ばれます。
         * @param url URL
         */
        void loadUrl(String url);
        /**
         * JSコールでゲームトップの表示が行われた際に呼ばれます。
         */
        void showGameTop();
        /**
         * JSコールで履歴を消去したい場合に呼ばれます
         */
        void clearHistory();
    }
    /**
     * メッセージコマンド
     */
    private String mCommand;
    /**
     * iframe情報（フレーム名,コールバックID）
     */
    private String mIFrameInfo;

    /**
     * リスナ
     */
    private Listener mListener;

    /**
     * リスナのセット
     * @param listener リスナ
     */
    void setListener(final Listener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        try {
            // Default reply {"result":-2}. It stays in place for any cmd not matched below, and
            // also for closePurchaseWebView, which never assigns result.
            result = getResult(-2);
            String param = (String) params[0];
            JSONArray jsonArray = new JSONArray(param);
            for (int i = 0; i < jsonArray.length(); i++) {
                String value = jsonArray.getString(i);
                RuntimeLog.d("value:" + value);
            }
            // Element 0 is kept for onPostExecute and getCallbackMsg. If the array has fewer than
            // three elements, getString throws and the catch returns null, so nothing is posted
            // back.
            mIFrameInfo = jsonArray.getString(0);
            mCommand = jsonArray.getString(1);
            // Only messages tagged "s" are handled; any other tag yields null, which onPostExecute
            // ignores.
            if (!jsonArray.getString(2).equals("s")) {
                RuntimeLog.d("not system tag return");
                result = null;
            }
            else {
                JSONObject commandObject = new JSONObject(mCommand);
                String cmd = commandObject.getString("cmd");
                RuntimeLog.d("api:" + cmd);
                if (cmd.equals("getInfo")) {
                    result = getInfo(params);
                }
                else if (cmd.equals("alarmNotification")) {
                    int notificationId = commandObject.getInt("id");
                    long time = commandObject.getLong("time");
                    String message = commandObject.getString("message");
                    String title = commandObject.getString("title");
                    String banner = commandObject.getString("banner");
                    // time is in seconds, and a negative value cancels the alarm instead of
                    // setting it.
                    result = alarmNotification(params, notificationId, time, message, title, banner);
                }
                else if (cmd.equals("twitterPost")) {
                    String text = commandObject.getString("text");
                    String url = commandObject.getString("url");
                    result = twitterPost(params, text, url);
                }
                else if (cmd.equals("facebookFeedMe")) {
                    String json = commandObject.getString("json");
                    result = facebookFeedMe(params, json);
                }
                else if (cmd.equals("linePost")) {
                    String text = commandObject.getString("text");
                    result = linePost(params, text);
                }
                else if (cmd.equals("kakaoPost")) {
                    String text = commandObject.getString("text");
                    result = kakaoPost(params, text);
                }
                else if (cmd.equals("loadUrl")) {
                    // clearHistory is a required key: getBoolean throws when it is missing, and
                    // the whole message then ends in the catch with a null result.
                    if (commandObject.getBoolean("clearHistory")) {
                        mListener.clearHistory();
                    }
                    // The URL itself becomes the result. onPostExecute loads it only if it starts
                    // with "http"; otherwise it is returned to the page as an ordinary callback
                    // value.
                    result = commandObject.getString("url");
                }
                else if (cmd.equals("loadSocialGameTop")) {
                    if (commandObject.getBoolean("clearHistory")) {
                        mListener.clearHistory();
                    }
                    // Marker string that onPostExecute recognises by its prefix.
                    result = "gametop";
                }
                else if (cmd.equals("closePurchaseWebView")) {
                    String purchaseResult = commandObject.getString("result");
                    // The listener is told the purchase result here, while the reply to the page
                    // remains the -2 default.
                    mListener.onPurchaseClosed(purchaseResult);
                }
            }
        }
        catch (Exception e) {
            RuntimeLog.e("doInBackground error", e);
            // A null result means the page gets no reply at all.
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            RuntimeLog.d("onPostExecute result:" + result);
            // The prefix test also matches "https". Replies built by getResult start with "{", so
            // they never take this branch.
            if (result.startsWith("http")) {
                mListener.loadUrl(result);
            }
            else if (result.startsWith("gametop")) {
                mListener.showGameTop();
            }
            else {
                // Empty iframe info means the page expects no reply.
                if (mIFrameInfo.length() != 0) {
                    // getCallbackMsg returns null on failure, and that null is passed to loadUrl
                    // as is.
                    mListener.loadUrl(getCallbackMsg(result));
                }
            }
        }
    }
    /**
     * メッセージコマンドの取得
     * @return コマンド
     */
    protected String getCommand() {
        // Raw command JSON from element 1 of the message; it stays null until doInBackground has
        // parsed a message.
        return mCommand;
    }
    /**
     * コールバックメッセージの取得
     * @param result 返り値
     * @return 返信メッセージ
     */
    protected String getCallbackMsg(String result) {
        try {
            JSONArray jsonArray = new JSONArray();
            // The info is expected as "frame,callbackId". Without a second part, stringArray[1]
            // throws, the catch logs the error and the method returns null.
            String[] stringArray = mIFrameInfo.split(",");
            String frameNo = stringArray[0];
            // An empty frame name targets the top window instead of a named frame.
            if (frameNo.length() == 0) {
                frameNo = "window";
            }
            else {
                frameNo = "window.frames[\"" + frameNo + "\"]";
            }
            jsonArray.put(stringArray[1]);
            jsonArray.put(result);
            // For example, info ",7" with result {"result":0} gives res:["7","{\"result\":0}"].
            String msg = "res:" + jsonArray.toString();
            // Escapes the message so it can sit inside a JavaScript double-quoted literal. The
            // order matters: existing backslash-quote pairs are doubled before lone quotes are
            // escaped. The example becomes res:[\"7\",\"{\\\"result\\\":0}\"], which the literal
            // turns back into the JSON above.
            msg = msg.replace("\\\\\"", "\\\\\\\\\"").replace("\\\"", "\\\\\"").replace("\"", "\\\"");
            // Builds a javascript: URL that posts to the chosen window with target origin "*".
            msg = "javascript:" + frameNo + ".postMessage(\"" + msg + "\", \"*\");";
            return msg;
        }
        catch (Exception e) {
            RuntimeLog.e("getCallbacMsg error", e);
        }
        return null;
    }

    /**
     * 返信メッセージの取得
     * @param result 返り値
     * @return 返信メッセージ
     * @throws Exception 例外
     */
    protected String getResult(int result) throws Exception {
        // For example, getResult(-9) returns {"result":-9}, the shape every command reply uses.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("result", result);
        return jsonObject.toString();
    }
    /**
     * 端末情報の取得
     * @param params JSインターフェースクラスのパラメーター群
     * @return デバイス情報JSONの文字列
     * @throws Exception 例外
     */
    private String getInfo(Object[] params) throws Exception {
        final String appid = (String) params[1];
        final View view = (View) params[2];
        JSONObject jsonObject = new JSONObject();
        // 0 marks success, matching getResult(0) in the other commands.
        jsonObject.put("result", 0);
        jsonObject.put("width", view.getWidth());
        jsonObject.put("height", view.getHeight());
        // Built from the View's context and the app id passed in params[1].
        jsonObject.put("deviceID", UniqueIdUtil.getHhid(view.getContext(), appid));
        return jsonObject.toString();
    }
    /**
     * 通知のセット
     * @param params JSインターフェースクラスのパラメーター群
     * @param notificationID 通知ID
     * @param time 通知を行う時間(秒)。負の値の場合は通知を解除します
     * @param message 通知メッセージ
     * @param title タイトル
     * @param banner バナー
     * @return 結果JSONの文字列
     * @throws Exception 例外
     */
    private String alarmNotification(Object[] params, int notificationID, long time, String message, String title, String banner) throws Exception {
        RuntimeLog.d("alarmNotification notificationID:" + notificationID + " time:" + time + " message:" + message + " title:" + title + " banner:" + banner);
        final String appid = (String) params[1];
        final Activity activity = (Activity) params[4];
        if (0 <= time) {
            // Converts seconds to milliseconds: time 60 becomes 60000. A time of 0 still schedules
            // an alarm, because only negative values cancel.
            AlarmUtil.setAlarmBanner(activity, time * 1000, notificationID, appid, message, title, banner);
        }
        else {
            AlarmUtil.removeAlarmBanner(activity, appid, notificationID);
        }
        // Reports 0 whenever the AlarmUtil call returns without throwing.
        return getResult(0);
    }
    /**
     * ツイッターへの投稿
     * @param params JSインターフェースクラスのパラメーター群
     * @param text テキスト
     * @param url URL
     * @return 結果JSONの文字列
     * @throws Exception 例外
     */
    public String twitterPost(Object[] params, String text, String url) throws Exception {
        String result;
        final String appid = (String) params[1];
        final Handler handler = (Handler) params[3];
        final Activity activity = (Activity) params[4];
        RuntimeLog.d("twitterPost:" + text + " url:" + url);
        // An app id in params that differs from the ServiceManager's app id is treated as trial
        // mode. The null result means the page receives no reply.
        if (!appid.equals(ServiceManager.getInstance().getAppId())) {
            RuntimeLog.d("trial not support twitterPost");
            mListener.onTrialUnsupported();
            result = null;
        }
        else {
            try {
                ProgressDialogHelper indicator = new ProgressDialogHelper(handler, activity);
                indicator.showProgress();
                // Each blocking Twitter call is wrapped in showProgress and dismissProgress on the
                // shared indicator.
                boolean ret = TwitterUtil.getInstance().checkAccessToken(activity);
                indicator.dismissProgress();
                if (!ret) {
                    indicator.showProgress();
                    int res = TwitterUtil.getInstance().requestOAuthToken(activity, ServiceManager.getInstance().getAppId());
                    indicator.dismissProgress();
                    // A nonzero code from the OAuth request is returned to the page unchanged.
                    if (res != 0) {
                        return getResult(res);
                    }
                    mListener.onAuthorized();
                    RuntimeLog.d("Twitter check access token");
                    // After authorization the token is checked again; if it is still missing, the
                    // page gets -9.
                    if (!TwitterUtil.getInstance().isAccessToken(activity)) {
                        RuntimeLog.d("Twitter check access error");
                        return getResult(-9);
                    }
                }
                indicator.showProgress();
                ret = TwitterUtil.getInstance().tweet(activity, text, url);
                indicator.dismissProgress();
                Thread.sleep(100);
                if (ret) {
                    result = getResult(0);
                }
                else {
                    // A failed tweet returns -9, the same code as the failed token check.
                    result = getResult(-9);
                }
            }
            catch (Exception e) {
                RuntimeLog.e("twitterPost error", e);
                // Any exception in the Twitter flow notifies the listener and returns -1 to the
                // page.
                mListener.onTwitterError();
                result = getResult(-1);
            }
        }
        return result;
    }
    /**
     * フェイスブックの書き込み
     * @param params JSインターフェースクラスのパラメーター群
     * @param json 書き込みを行うJSON文字列。
     * @return 結果JSONの文字列
     * @throws Exception 例外
     */
    public String facebookFeedMe(Object[] params, String json) throws Exception {
        String result;
        final String appid = (String) params[1];
        final Activity activity = (Activity) params[4];
        RuntimeLog.d("facebookFeedMe:" + json);
        if (!appid.equals(ServiceManager.getInstance().getAppId())) {
            RuntimeLog.d("trial not support facebookFeedMe");
            mListener.onTrialUnsupported();
            result = null;
        }
        else {
            int res = FacebookManager.getInstance().getInterface().facebookFeedMe(activity, json, 0);
            // -6 is remapped to -9, so the page sees the same failure code that the Twitter path
            // uses.
            if (res == -6) res = -9;
            result = getResult(res);
        }
        return result;
    }
    /**
     * ＬＩＮＥに投稿
     * @param params JSインターフェースクラスのパラメーター群
     * @param text 投稿するテキスト
     * @return 結果JSONの文字列
     * @throws Exception 例外
     */
    public String linePost(Object[] params, String text) throws Exception {
        final String appid = (String) params[1];
        final Handler handler = (Handler) params[3];
        final Activity activity = (Activity) params[4];
        // The scheme URL is "ggee:line?" followed by the text as given, with no encoding.
        final SchemeUrlHandler sender = new SchemeUrlHandler(activity, appid, 0);
        final String msg = "ggee:line?" + text;
        // The URL is opened later on the Handler's thread, so the 0 returned below only means the
        // open was queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sender.open(msg);
            }
        });
        return getResult(0);
    }
    /**
     * ＫＡＫＡＯに投稿
     * @param params JSインターフェースクラスのパラメーター群
     * @param text 投稿するテキスト
     * @return 結果JSONの文字列
     * @throws Exception 例外
     */
    public String kakaoPost(Object[] params, String text) throws Exception {
        final String appid = (String) params[1];
        final Handler handler = (Handler) params[3];
        final Activity activity = (Activity) params[4];
        // Same flow as linePost, using the kakao scheme path instead of line.
        final SchemeUrlHandler sender = new SchemeUrlHandler(activity, appid, 0);
        final String msg = "ggee:kakao?" + text;
        // As in linePost, the open is queued on the Handler, so the 0 reply does not report its
        // outcome.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sender.open(msg);
            }
        });
        return getResult(0);
    }
}
