/*
 * Posts a text as a Twitter status through twitter4j, sending the user through OAuth in the
 * browser when no saved access token is usable. setConsumer must run before the first post,
 * because newTwitter builds every client from the static consumer pair. sendText(String) loads the
 * saved token into a new client and hands it to the private sendText. That method either opens the
 * authorization page and parks the client and text in static fields, or posts directly when the
 * request-token call throws IllegalStateException. GgeeTwitterOauthActivity later passes the
 * verifier to setOauthVerifier, which exchanges it, saves token and secret, and posts the parked
 * text.
 */
package com.norratro.androidndk.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norratro.GgeeSdk;
import com.norratro.androidndk.GgeeJNI;
import com.norratro.androidndk.GgeeSharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter Helper Class
 */
public class GgeeTwitter {

    private static final String GGEE_TOKEN_KEY = "ggee_tw_token_key";
    private static final String GGEE_TOKENS_KEY = "ggee_tw_tokens_key";

    private static final String CALLBACK_URL = "ggeetw://oauth/";

    private static String mKey;
    private static String mKeySecret;
    /**
     * Client and text waiting for authorization. They are set on the UI thread just before the
     * browser opens and are taken by setOauthVerifier, so a second authorization started first
     * replaces the earlier pair.
     */
    private static Twitter mPendTwitter;
    private static String mPendText;

    /**
     * Attaches the saved access token only when both token and secret were found; otherwise the
     * client has only consumer credentials and goes through the browser flow.
     */
    private static Twitter newTwitter(Context context) {
        TwitterFactory factory = new TwitterFactory();
        Twitter twitter = factory.getInstance();
        twitter.setOAuthConsumer(mKey, mKeySecret);

        String token = GgeeSharedPreferences.getData(context, GGEE_TOKEN_KEY, "uobx6adqtmlk10af");
        String stoken = GgeeSharedPreferences.getData(context, GGEE_TOKENS_KEY, "uobx6adqtmlk10af");
        if (token != null && stoken != null) {
            AccessToken at = new AccessToken(token, stoken);
            twitter.setOAuthAccessToken(at);
        }
        return twitter;
    }

    private static int sendText(Context context, 
                                final Twitter twitter, 
                                final String text) throws TwitterException {
        int ret = 0;
        try {
            String callback = CALLBACK_URL + GgeeSdk.getInstance().getApplicationId() + '/';
            RequestToken request = twitter.getOAuthRequestToken(callback);

            final String url = request.getAuthorizationURL();
            // The browser opens from the game activity on its UI thread, and this method returns 0
            // at once, before the user has authorized anything.
            GgeeJNI.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPendTwitter = twitter;
                    mPendText = text;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Targets one browser package only if it is installed: getApplicationInfo
                    // throws otherwise, and the empty catch leaves the intent unbound so the
                    // system picks a handler.
                    try {
                        context.getPackageManager().getApplicationInfo(
                                "com.google.android.browser", PackageManager.GET_META_DATA);
                        intent.setPackage("com.google.android.browser");
                    } catch (Exception e) {
                    }
                    GgeeJNI.getActivity().startActivity(intent);
                }
            });
        } catch (IllegalStateException e) {
            // Reached when requesting a request token throws IllegalStateException, as twitter4j
            // does once an access token is set. The text is then posted directly if authorization
            // is enabled; otherwise the result is -1.
            if (!twitter.getAuthorization().isEnabled()) {
                ret = -1;
            } else {
                twitter.updateStatus(text);
            }
        }
        return ret; 
    }

    /**
     * The parked pair is cleared before any check, so each verifier consumes it at most once, and
     * a null verifier simply drops the pending post.
     */
    static void setOauthVerifier(final String verifier) {
        final Twitter twitter = mPendTwitter;
        final String text = mPendText;
        mPendTwitter = null;
        mPendText = null;
        if (verifier == null || twitter == null) {
            return;
        }
        // The token exchange and the post are network calls, so they run on a new thread; any
        // failure is swallowed and leaves the saved token as it was.
        new Thread(new Runnable() {
            public void run() {
                try {
                    AccessToken at = twitter.getOAuthAccessToken(verifier);
                    Context context = GgeeJNI.getContext();
                    GgeeSharedPreferences.setData(
                            context, GGEE_TOKEN_KEY, at.getToken(), "uobx6adqtmlk10af");
                    GgeeSharedPreferences.setData(
                            context, GGEE_TOKENS_KEY, at.getTokenSecret(), "uobx6adqtmlk10af");
                    if (text != null) {
                        twitter.updateStatus(text);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public static void removeAccessToken() {
        Context context = GgeeJNI.getContext();
        GgeeSharedPreferences.setData(context, GGEE_TOKEN_KEY, null, "uobx6adqtmlk10af");
        GgeeSharedPreferences.setData(context, GGEE_TOKENS_KEY, null, "uobx6adqtmlk10af");
    }

    public static synchronized void setConsumer(String key, String keySecret) {
        mKey = key;
        mKeySecret = keySecret;
    }

    /**
     * Returns 0 or -1 from the private sendText. -6 remains only when a TwitterException is a
     * network issue, on the first try or on the retry. Any other error code gives -1, except 89,
     * which clears the in-memory and saved token and retries once, so the retry goes through the
     * browser flow.
     */
    public static synchronized int sendText(final String text) {
        int ret = -6;
        Context context = GgeeJNI.getContext();
        Twitter twitter = newTwitter(context);
        try {
            ret = sendText(context, twitter, text);
        } catch (TwitterException e) {
            if (!e.isCausedByNetworkIssue()) {
                int ec = e.getErrorCode();
                if (ec == 89) {
                    twitter.setOAuthAccessToken(null);
                    GgeeSharedPreferences.setData(context, GGEE_TOKEN_KEY, null, "uobx6adqtmlk10af");
                    GgeeSharedPreferences.setData(context, GGEE_TOKENS_KEY, null, "uobx6adqtmlk10af");
                    try {
                        ret = sendText(context, twitter, text);
                    } catch (TwitterException e1) {
                        if (!e1.isCausedByNetworkIssue()) {
                            ret = -1;
                        }
                    }
                } else {
                    ret = -1;
                }
            }
        }
        return ret;
    }
}
