package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import jp.privavio.tracking.sp.android.code.BrowserStatus;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * track用ブラウザ連携ロジックです。
 */
public class TrackVirgin extends Virgin {

	/**
	 * ブラウザをサーバのステータスによらず起動する設定か判定します。
	 */
	public static boolean isOpenBlowserByFoce(Context context) {
		return new TrackVirgin().equalsOfBlowser(context, Browser.force);
	}

	/**
	 * ブラウザをサーバのステータスによらず起動します。
	 */
	public void openBrowserByForce(Context context, BrowserInterceptor interceptor) {
		open(context, interceptor);
	}

	/**
	 * サーバのステータスがactiveで、対象外のバージョンでなく、未起動の場合にブラウザを起動します。
	 */
	public void openBrowser(Context context, BrowserInterceptor interceptor, Application app)
			throws PackageManager.NameNotFoundException {

		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

		if (app.getBrowserStatus() == BrowserStatus.active && !versionName.equals(app.getNotOpenBrowserVersion())
				&& !sp.getBoolean(PrivaVioConnector.OPEN_FLG, false)) {
			open(context, interceptor);
		}
	}

	private void open(Context context, BrowserInterceptor interceptor) {

		if (interceptor != null) {
			interceptor.startActivity(context);
		} else {
			openBrowserVirgin(context);
		}

		// リクエスト済み保存
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		sp.edit().putBoolean(PrivaVioConnector.OPEN_FLG, true).commit();
	}
}
