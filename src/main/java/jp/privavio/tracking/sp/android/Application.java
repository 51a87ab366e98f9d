/*
 * Holds an app's tracking status: browser status, packet status, the version that should not open
 * a browser, and an ad counting method. generate fetches the status XML through Rest, fills a new
 * instance and persists it with save. On any failure it falls back to browserStatus inactive and
 * packetStatus active. save stores packetStatus in shared preferences and resets it to active when
 * the installed versionCode differs from the stored one.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.BrowserStatus;
import jp.privavio.tracking.sp.android.code.PacketStatus;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;
import jp.privavio.tracking.sp.android.utils.XmlSupport;

/**
 * アプリケーションの基本情報
 *
 */
public class Application implements Serializable {

	private static final long serialVersionUID = 1L;

	/** adtruth */
	private static String KEY_ADTRUTH = "adtruth";

	/** cookie */
	private static String KEY_COOKIE = "cookie";

	/** 広告媒体の選択 */
	private static int adMethod = 0;

	private BrowserStatus browserStatus = null;

	private String notOpenBrowserVersion = null;

	private PacketStatus packetStatus = null;

	/**
	 * ブラウザステータスを取得します。
	 * @return ブラウザステータス
	 */
	public final BrowserStatus getBrowserStatus() {
		return browserStatus;
	}

	/**
	 * ブラウザステータスを設定します。
	 * @param value 設定値
	 */
	public final void setBrowserStatus(BrowserStatus value) {
		browserStatus = value;
	}

	public final void setBrowserStatus(String value) {
		// null or empty leaves the current value; an unknown name makes valueOf throw
		// IllegalArgumentException.
		if (value != null && !value.equals("")) {
			browserStatus = BrowserStatus.valueOf(value);
		}
	}

	/**
	 * ブラウザ連携状態取得します。
	 * @return ブラウザオープンしないアプリバージョン
	 */
	public final String getNotOpenBrowserVersion() {
		return notOpenBrowserVersion;
	}

	/**
	 * ブラウザ連携状態設定します。
	 * @param value ブラウザオープンしないアプリバージョン
	 */
	public final void setNotOpenBrowserVersion(String value) {
		notOpenBrowserVersion = value;
	}

	/**
	 * 通信ステータスを取得します。
	 * @return 通信ステータス
	 */
	public final PacketStatus getPacketStatus() {
		return packetStatus;
	}

	/**
	 * 通信ステータスを設定します。
	 * @param value 設定値
	 */
	public final void setPacketStatus(PacketStatus value) {
		packetStatus = value;
	}

	public final void setPacketStatus(String value) {
		if (value != null && !value.equals("")) {
			packetStatus = PacketStatus.valueOf(value);
		}
	}

	/**
	 *  広告媒体のカウントキーを設定します。
	 */
	public void setAdMethod(String ad_count_method) {
		// null input throws NullPointerException, and any other unmatched value leaves adMethod
		// unchanged; "cookie", for example, gives 2.
		if (ad_count_method.equals(KEY_ADTRUTH)) {
			adMethod = 1;
		} else if (ad_count_method.equals(KEY_COOKIE)) {
			adMethod = 2;
		}
	}

	/**
	 * 広告設定キーの取得
	 */
	public int getAdMethod() {
		return adMethod;
	}

	/**
	 * アプリケーションステータスの連携をクラスを生成します。
	 * @param context Context
	 * @return Applicationクラスのインスタンス
	 */
	public final static Application generate(Context context) {

		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		Rest rest = new Rest(context);
		Application component = new Application();
		BrowserStatus browserStatus = null;
		PacketStatus packetStatus = null;
		String notOpenBrowserVersion = null;

		//REST通信
		String responseXml = rest.getAppStatus();

		//XMLより
		try {

			// Any exception in this block, including an unknown enum name, sends control to the
			// defaults below, which replace both statuses set so far.
			browserStatus = BrowserStatus.valueOf(XmlSupport.parse(responseXml, "browserStatus"));
			notOpenBrowserVersion = XmlSupport.parse(responseXml, "notOpenBrowserVersion");
			PacketStatus.valueOf(XmlSupport.parse(responseXml, "packetStatus"));
			// packetStatus comes from the last value stored in preferences, defaulting to active,
			// not from the response.
			packetStatus = PacketStatus.valueOf(sp.getString("packetStatus", PacketStatus.active.name())); //アプリバージョンがが変わるまでは、直前のステータス維持

			component.setBrowserStatus(browserStatus);
			component.setNotOpenBrowserVersion(notOpenBrowserVersion);

			component.setPacketStatus(packetStatus);
			component.setAdMethod(XmlSupport.parse(responseXml, "ad_method"));
			// save reads packetStatus, so it must run after setPacketStatus; both paths set it
			// first.
			component.save(context);
		} catch (Exception e) {
			Logger.warn(Service.name.getText(),"アプリケーションの通信設定取得に失敗しました。");
			//サーバからの応答が取れなかったら デフォルトステータス
			browserStatus = BrowserStatus.inactive;
			packetStatus = PacketStatus.active;
			component.setBrowserStatus(browserStatus);
			component.setPacketStatus(packetStatus);
			component.save(context);
		}

		return component;
	}

	/**
	 * 情報の保存をします。
	 * @param context コンテキスト
	 */
	private void save(Context context) {

		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		/*　APIにより取得したステータスを現在のステータスとする */
		sp.edit().putString("packetStatus", this.getPacketStatus().name())
				.commit();

		//アプリバージョンの取得値を save
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);

			int appVersion = packageInfo.versionCode;

			// With no stored version the default 0 is compared. If stored 3 and installed 4, it
			// stores 4 and forces packetStatus to active, overriding the value written above.
			if (appVersion != sp.getInt("appVersion", 0)) {
				sp.edit().putInt("appVersion", appVersion).commit();
				/*　アプリバージョンが更新された場合、ステータスをactiveにする */
				sp.edit().putString("packetStatus", PacketStatus.active.name())
						.commit();
			}

		} catch (PackageManager.NameNotFoundException e) {
			// If the package is not found, only a log entry is made, and the packetStatus written
			// above stays.
			Logger.error(Service.name.getText(),
					"メタデータにアプリバージョン情報が存在しません。", e);
		}

	}
}
