/*
 * Keeps one shared instance that stores an OAuth access token and its secret in PreferenceStore
 * under two keys. Network work goes to the TwitterInterface given to setInterface. onVerifier
 * saves the pair that the interface returns. isAccessToken only checks that both stored values are
 * non-empty, while checkAccessToken also asks the interface and clears both values if that check
 * throws. tweet and requestOAuthToken use the stored pair or delegate directly, and failures are
 * logged and become false or -2.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

public final class TwitterUtil implements noSdkProguardInterface {
	/**
	 * Null until setInterface is called; every network operation depends on it.
	 */
	private TwitterInterface mTwitterInterface;		
	private static final String GGEE_TOKEN_KEY = "ggee_tw_token_key";
	private static final String GGEE_TOKENS_KEY = "ggee_tw_tokens_key";
	
	private static TwitterUtil instance = new TwitterUtil();

	private TwitterUtil() {
	}

	public static TwitterUtil getInstance() {
		return instance;
	}

	/**
	 * 設定.
	 * @param tw Twitterインターフェース
	 */
	public void setInterface(TwitterInterface tw) {
		mTwitterInterface = tw;
	}

	/**
	 * 認証済チェック.
	 * @param context コンテキスト
	 * @return true:認証済 false:未認証
	 */
	public boolean isAccessToken(Context context) {
		try{
			RuntimeLog.d("isAccessToken");
			String token = PreferenceStore.get(context, GGEE_TOKEN_KEY, "CHANGE_ME_KEY_02");
			String tokenSecret = PreferenceStore.get(context, GGEE_TOKENS_KEY, "CHANGE_ME_KEY_02");
			
			// Both values must be non-empty. A null from the store throws, is caught, and gives
			// false.
			if (token.length() != 0 && tokenSecret.length() != 0) {
				return true;
			}
		} catch (Exception e) {
			RuntimeLog.e("isAccessToken error", e);			
		}
		return false;
	}

	/**
	 * 認証チェック.
	 * @param context コンテキスト
	 * @return true:Access Tokenが利用可能です false:Access Tokenが使えません
	 */
	public boolean checkAccessToken(Context context) {
		try{
			String token = PreferenceStore.get(context, GGEE_TOKEN_KEY, "CHANGE_ME_KEY_02");
			String tokenSecret = PreferenceStore.get(context, GGEE_TOKENS_KEY, "CHANGE_ME_KEY_02");
			RuntimeLog.d("checkAccessToken");
			if (token.length() != 0 && tokenSecret.length() != 0) {
				try {
					// Without an interface, no remote check is made and the result is false even
					// when both values are stored.
					if (mTwitterInterface != null) {
						return mTwitterInterface.checkAcessToken(context, token, tokenSecret);
					}
				} catch (Exception e) {
					// Any exception from the remote check empties both stored values, so
					// isAccessToken then returns false until onVerifier saves a new pair. A plain
					// false result leaves the stored values in place.
					RuntimeLog.d("clear acesstoken");
					PreferenceStore.put(context, GGEE_TOKEN_KEY, "", "CHANGE_ME_KEY_02");
					PreferenceStore.put(context, GGEE_TOKENS_KEY, "", "CHANGE_ME_KEY_02");
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("isAccessToken error", e);			
		}
		return false;
	}

	/**
	 * ツイートする.
	 * 
	 * @param context コンテキスト
	 * @param msg  メッセージ
	 * @param shotbitUrl スクリーンショットのURL
	 * @return 結果 true:成功 false:失敗
	 */
	public boolean tweet(Context context, String msg, String shotbitUrl) {
		try {
			RuntimeLog.d("tweet:" + msg + " url:" + shotbitUrl);
			String token = PreferenceStore.get(context, GGEE_TOKEN_KEY, "CHANGE_ME_KEY_02");
			String tokenSecret = PreferenceStore.get(context, GGEE_TOKENS_KEY, "CHANGE_ME_KEY_02");
			// Nothing is sent unless both the token and the secret are stored.
			if (token.length() != 0 && tokenSecret.length() != 0) {
				return mTwitterInterface.tweet(context, token, tokenSecret, msg, shotbitUrl);
			}
		} catch (Exception e) {
			RuntimeLog.e(e.toString(), e);			
		}
		return false;
	}

	/**
	 * Twitterとアクセス.
	 *
	 * @param context コンテキスト
	 * @param callbackUrl コールバック先
	 * @return 結果 (失敗時は-2)
	 */
	public int requestOAuthToken(Context context, String callbackUrl) {
		// Returned when no interface is set or the request throws; otherwise the interface's own
		// result is passed through.
		int reval = -2;
		try {
			RuntimeLog.d("requestOAuthToken:" + callbackUrl);
			if (mTwitterInterface != null) {
				return mTwitterInterface.requestOAuthToken(context, callbackUrl);
			}
		} catch (Exception e) {
			RuntimeLog.e("requestOAuthToken error", e);			
		}
		return reval;
	}

	/**
	 * アクセストークンの取得
	 * @param context コンテキスト
	 * @param intent インテント
	 */
	public void onVerifier(Context context, Intent intent){
		try {
			RuntimeLog.d("onVerifier:" + intent);
			if (mTwitterInterface != null) {
				 String[] token = mTwitterInterface.onVerifier(context, intent);
				 // Index 0 is saved as the token and index 1 as the secret. A null result leaves
				 // the stored pair unchanged.
				 if (token != null) {
						PreferenceStore.put(context, GGEE_TOKEN_KEY, token[0], "CHANGE_ME_KEY_02");
						PreferenceStore.put(context, GGEE_TOKENS_KEY, token[1], "CHANGE_ME_KEY_02");
				 }
			}
		} catch (Exception e) {
			RuntimeLog.e("onNewIntent error", e);
		}
	}
}
