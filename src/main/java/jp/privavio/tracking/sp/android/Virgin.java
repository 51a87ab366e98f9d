package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.Function;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.Encoder;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * ブラウザ連携の共通ロジックです。
 */
public abstract class Virgin {

	/**
	 * ブラウザの起動方法(メタデータ GMO_MARS_BROWSER)の列挙体です。
	 */
	protected enum Browser {
		/** インストール時のリファラーで起動 */
		referrer,
		/** サーバのステータスによらず起動 */
		force
	}

	/**
	 * ブラウザの起動方法がメタデータの設定と一致するか判定します。
	 */
	protected final boolean equalsOfBlowser(Context context, Browser browser) {
		return browser.name().equalsIgnoreCase(MetaDataProxy.getString(context, MetaData.blowser));
	}

	/**
	 * ブラウザを起動します。
	 */
	protected void openBrowserVirgin(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getBrowserUrl(context, null)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * ブラウザで開くURLを取得します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param interceptor
	 *            ブラウザ呼び出しインターセプタ
	 * @return URL
	 */
	public String getBrowserUrl(Context context, BrowserInterceptor interceptor) {
		return Service.browserDomain.getUrl() + "/app/" + Function.virgin.name() + "?"
				+ new Rest(context).parameters(null, null) + "&redirectUrl="
				+ Encoder.encode(MetaDataProxy.getString(context, MetaData.RedirectUrl));
	}

	/**
	 * リファラー送信のパラメータを作成します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return パラメータ
	 */
	protected String createReferenceForReferrer(Context context) {
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		return new Rest(context).parameters(null, null) + "&mark="
				+ Encoder.encode(sp.getString(PrivaVioInstallReceiver.MARK, ""));
	}
}
