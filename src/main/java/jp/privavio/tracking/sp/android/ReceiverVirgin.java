/*
 * Broadcast-receiver logic built on Virgin: it opens the browser once and records OPEN_FLG, or
 * sends the referrer report via Rest.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;

import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * ブロードキャストレシーバー用ロジック
 */
public class ReceiverVirgin extends Virgin {

	/**
	 * ブラウザ呼び出し
	 */
	public final void openBrowser(Context context) {

		// Only when the referrer check passes is the browser opened. Setting OPEN_FLG then stops
		// PrivaVioConnector.track2 from loading its WebView page.
		if (equalsOfBlowser(context, Browser.referrer)) {

				// ブラウザリクエスト
				super.openBrowserVirgin(context);

				// リクエスト済み保存
				SharedPreferences sp = MetaDataProxy.getPreferences(context);
				sp.edit().putBoolean(PrivaVioConnector.OPEN_FLG, true).commit();

		}
	}

	/**
	 * リファラーをmarkに返信
	 */
	public final void sendReferrer(Context context) {

			//リファラー送信
			Rest rest = new Rest(context);
			// Runs on the caller's thread; PrivaVioInstallReceiver calls it from a background
			// thread.
			rest.send(createReferenceForReferrer(context));

	}


}
