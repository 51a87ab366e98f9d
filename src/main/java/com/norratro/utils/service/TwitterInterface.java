package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;

import com.norratro.utils.AesUtil;
import com.norratro.utils.Base64Decoder;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

/**
 * Twitterインターフェース.
 *
 */
public abstract class TwitterInterface implements noSdkProguardInterface{
	/** 暗号キー. */
	private static final String KEY = "CHANGE_ME_KEY_01";	// 暗号キー(AES 16byte)
	/** Consumer. */
	private String mConsumer;
	/** ConsumerSecret. */
	private String mConsumerSecret;

	/**
	 * 設定.
	 *
	 * @param context コンテキスト
	 * @param idCnsumer Consumerキー
	 * @param idConsumerSecret ConsumerSecretキー
	 */
	protected void set(Context context, int idCnsumer, int idConsumerSecret) {
		// A resource ID of 0 means unset. Both IDs must be non-zero, or the fields keep their
		// earlier values, which are null if set never succeeded.
		if (idCnsumer != 0 && idConsumerSecret != 0) {
			try {
				String enCnsumer  = context.getString(idCnsumer);
				String enConsumerSecret = context.getString(idConsumerSecret);
				
				// Each resource string is Base64-decoded, then AES-decrypted with the bytes of
				// KEY, then read as UTF-8. KEY must produce the key length that AesUtil expects.
				Base64Decoder bd = new Base64Decoder();
				byte[] bytCnsumer = bd.finish(enCnsumer);
				byte[] bytConsumerSecret = bd.finish(enConsumerSecret);
				
				byte[] aesconsumer = AesUtil.decryptAes(bytCnsumer, KEY.getBytes());
				byte[] aesconsumerSecret = AesUtil.decryptAes(bytConsumerSecret, KEY.getBytes());
				// Both decryptions finish before either field is assigned, so a failure in them
				// leaves both fields unchanged.
				mConsumer = new String(aesconsumer, "UTF-8");
				mConsumerSecret = new String(aesconsumerSecret, "UTF-8");
				
				RuntimeLog.D("mConsumer:set");
				RuntimeLog.D("mConsumerSecret:set");
			} catch (Exception e) {
				RuntimeLog.e("TwitterInterface error", e);
			}			
		}
	}

	/**
	 * Consumerの取得.
	 *
	 * @return Consumer
	 */
	protected String getConsumerKey() {
		// Null until set has succeeded.
		return mConsumer;
	}

	/**
	 * ConsumerSecretの取得.
	 *
	 * @return ConsumerSecret
	 */
	protected String getConsumerSecret() {
		return mConsumerSecret;
	}

	/**
	 * 情報を作成.
	 *
	 * @param context コンテキスト
	 * @param callbackUrl コールバック先
	 * @throws Exception 例外
	 * @return 結果
	 */
	public abstract int requestOAuthToken(Context context, String callbackUrl) throws Exception;

	/**
	 * 認証結果からアクセストークンを取得.
	 *
	 * @param context コンテキスト
	 * @param intent インテント
	 * @throws Exception 例外
	 * @return [0]:アクセストークン [1]:アクセストークンシークレット
	 */
	public abstract String[] onVerifier(Context context, Intent intent) throws Exception;

	/**
	 * つぶやく.
	 *
	 * @param context コンテキスト
	 * @param token アクセストークン
	 * @param tokenSecret アクセストークンシークレット
	 * @param msg メッセージ
	 * @param shotbitUrl スクリーンショットのURL
	 * @throws Exception 例外
	 * @return つぶやき状態
	 */
	public abstract boolean tweet(Context context, String token, String tokenSecret, String msg, String shotbitUrl) throws Exception;

	/**
	 * アクセストークンのチェック.
	 *
	 * @param context コンテキスト
	 * @param token アクセストークン
	 * @param tokenSecret アクセストークンシークレット
	 * @throws Exception 例外
	 * @return true:有効 false:無効
	 */
	public abstract boolean checkAcessToken(Context context, String token, String tokenSecret) throws Exception;
}
