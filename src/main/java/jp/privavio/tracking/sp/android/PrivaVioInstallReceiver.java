/*
 * Handles the install broadcast carrying a referrer extra. Any #...# token is pulled out of the
 * referrer and stored under MARK, and the rest is stored under REFERRER for later reads through
 * getReferrer. When the stored referrer matches the referrer in the app metadata ignoring case,
 * ReceiverVirgin opens the browser. Whenever a mark is stored, from this or an earlier broadcast,
 * the referrer is sent back on a background thread.
 */
package jp.privavio.tracking.sp.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.Encoder;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * Referrerデータ保存
 */
public class PrivaVioInstallReceiver extends BroadcastReceiver {

	/**
	 * Preference key for the cleaned, re-encoded referrer.
	 */
	public static final String REFERRER = "Referrer";
	/**
	 * Preference key for the token found between # signs.
	 */
	public static final String MARK = "Mark";

	@Override
	public void onReceive(final Context context, Intent intent) {

		Logger.setup(context);

		// google play からの起動元URLとトークン取り出し
		final String referrer = getReferrer(context, intent.getExtras().getString("referrer"));

		final SharedPreferences sp = MetaDataProxy.getPreferences(context);
		// An empty referrer is neither stored nor compared.
		if (referrer != null && referrer.length() > 0) {

			//ブラウザ用保存
			sp.edit().putString(REFERRER, referrer).commit();

			//メタデータと比較し保存
			String referrerMeta = MetaDataProxy.getString(context, MetaData.referrer);
			if (referrerMeta != null && referrerMeta.length() != 0) {

				// Both sides are compared as stored, after re-encoding, ignoring case.
				if (referrerMeta.equalsIgnoreCase(referrer)) {

					// ブラウザリクエスト
					ReceiverVirgin virgin = new ReceiverVirgin();
					virgin.openBrowser(context);

				} else {
					Logger.info(MetaData.referrer.name(), referrerMeta);
					Logger.info("referrer", referrer);
				}

			} else {
				Logger.info(MetaData.referrer.name(), "null");
			}

		}

		// markがあればリファラーを返信
		String mark = sp.getString(MARK, "");
		if (mark != null && mark.length() > 0) {

			new Thread(new Runnable() {
				public void run() {
					try {

						// Runs off the receiver's thread, and any failure is only logged.
						ReceiverVirgin virgin = new ReceiverVirgin();
						virgin.sendReferrer(context);

					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Referrer",
								"\u30a2\u30d7\u30ea\u8d77\u52d5\u306b\u5931\u6557\u3057\u307e\u3057\u305f", e);
					}
				}
			}).start();

			Logger.info("mark", mark);

		}

	}

	/**
	 * referrer取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return リファラー
	 */
	public static String getReferrer(Context context) {

		SharedPreferences sp = MetaDataProxy.getPreferences(context);

		// Returns null when no broadcast has stored a referrer.
		return sp.getString(REFERRER, null);

	}

	/**
	 * referrer取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param referrer
	 *            リファラー エンコードされた文字列
	 * @return リファラー
	 */
	private String getReferrer(Context context, String referrer) {

		SharedPreferences sp = MetaDataProxy.getPreferences(context);

		// 正規表現
		String patternString = "#(.+?)#";
		// The match is non-greedy. For "utm#abc#x#def#", find saves only "abc", and replaceAll
		// removes both tokens, leaving "utmx".
		Pattern pattern = Pattern.compile(patternString);

		// デコード
		String _referrer = Encoder.decode(referrer);

		// token処理&保存
		Matcher matcher = pattern.matcher(_referrer);
		if (matcher.find()) {
			sp.edit().putString(MARK, matcher.group(1)).commit();
		}

		// token削除
		_referrer = matcher.replaceAll("");

		// エンコード
		_referrer = Encoder.encode(_referrer);

		return _referrer;

	}
}
