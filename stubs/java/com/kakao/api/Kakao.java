/*
 * Stand-in for com.kakao.api.Kakao of the Kakao SDK v1 (Kakao's sign-in and social service), with only the
 * members this project calls. It opens no KakaoTalk or login page and has no account of its own: every call
 * answers "not logged in" (kakaoStatus -400) until a test's own call (signIn) hands it the account signed in
 * on the device: its tokens, its user and its friends. authorize and login then hand the app that account's
 * tokens (setTokens and the token listener, as after a real login); localUser, friends and the messages
 * answer only to those tokens; logout and unregister take them back. Every answer comes later on the main
 * thread through the handler.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class Kakao {

    private static final int NOT_LOGGED_IN = -400;

    public enum LogLevel { Debug, Release }

    public interface KakaoTokenListener {
        void onSetTokens(String accessToken, String refreshToken);
    }

    private KakaoTokenListener tokenListener;
    private String accessToken;
    private String refreshToken;

    /** The account signed in on the device (null: none) */
    private String accountAccessToken;
    private String accountRefreshToken;
    private JSONObject accountUser;
    private JSONObject accountFriends;

    public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
    }

    /**
     * The user signs in to Kakao on the device (a test's call): Kakao gives this app these tokens for the
     * user (localUser's answer) with the friends (friends' answer: app_friends_info and friends_info).
     */
    public synchronized void signIn(String accessToken, String refreshToken, JSONObject user, JSONObject friends) {
        accountAccessToken = accessToken;
        accountRefreshToken = refreshToken;
        accountUser = user;
        accountFriends = friends;
    }

    public void setLogLevel(LogLevel level) {
        Logger.getInstance().level = level;
    }

    public void setTokenListener(KakaoTokenListener listener) {
        tokenListener = listener;
    }

    public synchronized void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public synchronized boolean hasTokens() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
    }

    public void authorize(KakaoResponseHandler handler) {
        request(handler, new Runnable() {
            @Override
            public void run() {
                String access;
                String refresh;
                synchronized (Kakao.this) {
                    access = accountAccessToken;
                    refresh = accountRefreshToken;
                }
                if (access == null) {
                    notLoggedIn(handler);
                    return;
                }
                giveTokens(access, refresh);
                handler.onComplete(200, 0, new JSONObject());
            }
        });
    }

    public void login(Activity activity, KakaoResponseHandler handler) {
        authorize(handler);
    }

    /** Nothing is started for a result: the login answers by itself. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
    }

    public void logout(KakaoResponseHandler handler) {
        takeTokens(handler);
    }

    public void unregister(KakaoResponseHandler handler) {
        takeTokens(handler);
    }

    public void localUser(KakaoResponseHandler handler) {
        answer(handler, "user");
    }

    public void friends(KakaoResponseHandler handler) {
        answer(handler, "friends");
    }

    public void sendLinkMessage(Context context, KakaoResponseHandler handler, String receiverId, String appKey, Map<String, Object> meta) {
        answer(handler, null);
    }

    public void sendInviteLinkMessage(Context context, KakaoResponseHandler handler, String receiverId, String appKey, Map<String, Object> meta) {
        answer(handler, null);
    }

    /** Answers the account's data (user, friends or nothing) to the signed-in app. */
    private void answer(KakaoResponseHandler handler, String what) {
        request(handler, new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                synchronized (Kakao.this) {
                    if (!isSignedIn()) {
                        result = null;
                    } else if ("user".equals(what)) {
                        result = accountUser;
                    } else if ("friends".equals(what)) {
                        result = accountFriends;
                    } else {
                        result = new JSONObject();
                    }
                }
                if (result == null) {
                    notLoggedIn(handler);
                } else {
                    handler.onComplete(200, 0, result);
                }
            }
        });
    }

    private void takeTokens(KakaoResponseHandler handler) {
        request(handler, new Runnable() {
            @Override
            public void run() {
                boolean signedIn;
                synchronized (Kakao.this) {
                    signedIn = isSignedIn();
                }
                if (!signedIn) {
                    notLoggedIn(handler);
                    return;
                }
                giveTokens(null, null);
                handler.onComplete(200, 0, new JSONObject());
            }
        });
    }

    /** The app holds the tokens of the account signed in. */
    private boolean isSignedIn() {
        return hasTokens() && accessToken.equals(accountAccessToken);
    }

    private void giveTokens(String access, String refresh) {
        setTokens(access, refresh);
        if (tokenListener != null) {
            tokenListener.onSetTokens(access, refresh);
        }
    }

    /** Tokens that are not the account's are dropped (as after a failed refresh). */
    private void notLoggedIn(KakaoResponseHandler handler) {
        if (hasTokens()) {
            giveTokens(null, null);
        }
        JSONObject result = new JSONObject();
        try {
            result.put("message", "not logged in");
        } catch (JSONException e) {
            // a plain key and text: cannot happen
        }
        handler.onError(401, NOT_LOGGED_IN, result);
    }

    private static void request(KakaoResponseHandler handler, Runnable answer) {
        handler.onStart();
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
