/*
 * Creates and caches one Kakao SDK session configured from KakaoConfig and keeps its tokens,
 * encrypted, in the private gkapk preferences. On first creation it restores the stored access and
 * refresh tokens into the session. It also registers a listener so that each token change the SDK
 * reports is written back through TokenCipher. loadAccessToken lets other code read the stored
 * access token without building a session.
 */
package com.norratro.kakao.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kakao.api.Kakao;

public class KakaoSession {

    /**
     * Set only after construction succeeds; a failed construction leaves it null, so the next call
     * tries again.
     */
    private static Kakao session;


    public static Kakao getSession(final Context context) {
        if (session != null) return session;
        try {
            session = new Kakao(context, KakaoConfig.getClientId(context),
                                KakaoConfig.getSecret(context), KakaoConfig.getExecScheme(context)); // KakaoSDK
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

        session.setLogLevel(Kakao.LogLevel.Release);

        final SharedPreferences preferences = context.getSharedPreferences("gkapk", Context.MODE_PRIVATE);
                Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
                    @Override
                    public void onSetTokens(String newAccessToken, String newRefreshToken) {
                        // Both tokens must be non-empty to be saved; otherwise both stored entries
                        // are removed together, so a partial pair is never kept.
                        if ( !TextUtils.isEmpty(newAccessToken) && !TextUtils.isEmpty(newRefreshToken) ) {
                            saveToken(preferences, context, "YWZySVXsL6Wjp6Au", newAccessToken);
                            saveToken(preferences, context, "cmVmcmVzaF90b2tlbg==", newRefreshToken);
                        } else {
                            preferences.edit().remove("YWZySVXsL6Wjp6Au").remove("cmVmcmVzaF90b2tlbg==").commit();
                        }
                    }
                };
                session.setTokenListener(tokenListener);

        String accessToken = readToken(preferences, context, "YWZySVXsL6Wjp6Au");
        String refreshToken  = readToken(preferences, context, "cmVmcmVzaF90b2tlbg==");
        // A missing entry passes null, and an entry that fails to decrypt passes an empty string.
        session.setTokens(accessToken, refreshToken);
        return session;
    }

    /**
     * Load Session Token from SharedPreference
     * @param context Context
     * @return the stored access token, or null
     */
    static String loadAccessToken(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("gkapk", Context.MODE_PRIVATE);
        return readToken(preferences, context, "YWZySVXsL6Wjp6Au");
    }

    private static String readToken(SharedPreferences preferences, final Context context, String key) {
        final String encryptedValue = preferences.getString(key, null);
        return encryptedValue != null ? TokenCipher.decrypt(context, encryptedValue) : null;
    }

    private static void saveToken(SharedPreferences preferences, final Context context, String key, String value) {
        final String encodedValue = TokenCipher.encrypt(context, value);

        preferences.edit()
                .putString(key, encodedValue)
                .commit();
    }

}
