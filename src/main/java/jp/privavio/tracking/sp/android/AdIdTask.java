/*
 * Reads the Google advertising ID on a background thread and stores it for tracking.
 * doInBackground returns the ID, or ADID_EMPTY_VALUE when the Play Services classes are missing,
 * the services are unavailable, the ID is null or any exception occurs. onPostExecute runs on the
 * UI thread. It commits the value to shared preferences under the googleAdId key, then calls
 * track2 with the same context and BrowserInterceptor.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * Google Advertising IDを取得する非同期処理．<br>
 */
public class AdIdTask extends AsyncTask<Void, Void, String> {

	private static String ADID_EMPTY_VALUE = "000000000000000";

	/** Context */
	Context context_;
	BrowserInterceptor browserInterceptor_;

	/**
	 * コンストラクタ
	 * @param context Context
	 */
	public AdIdTask(Context context, BrowserInterceptor browserInterceptor) {
		context_ = context;
		browserInterceptor_ = browserInterceptor;
	};

	@Override
	protected String doInBackground(Void... params) {

		Logger.info(Service.name.getText() + " doInBackground strat", "doInBackground");

		try {
			// Loading by name first lets a build without the Play Services library return early
			// instead of failing with NoClassDefFoundError at the direct reference below.
			Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
		} catch (ClassNotFoundException ex) {
			//Google Play Services API未サポート端末
			return ADID_EMPTY_VALUE;
		}
		// Google Advertising ID取得
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context_) != ConnectionResult.SUCCESS) {
			// Google Play Services 利用不可
			return ADID_EMPTY_VALUE;
		}
		AdvertisingIdClient.Info adInfo;
		try {
			// getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread,
			// which is why this runs in doInBackground.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context_);
			String adid = adInfo.getId();
			Logger.info(Service.name.getText() + " adInfo.getId()", adid);
			if (adid != null) {
				Logger.info(Service.name.getText() + " id != null",
						adid);

				return adid;
			} else {
				//IDが得られない場合は空文字ではなくADID_EMPTY_VALUE
				return ADID_EMPTY_VALUE;
			}

		} catch (IOException e) {//the Google Play Services API version is old
			Logger.error(Service.name.getText(), "the old version Google Play services", e);

		} catch (GooglePlayServicesNotAvailableException e) {//Google Play services is not available entirely.
			Logger.error(Service.name.getText(), "Google Play services is not available entirely.", e);

		} catch (java.lang.IllegalStateException e) {//getAdvertisingIdInfo()
			Logger.error(Service.name.getText(), "getAdvertisingIdInfoで割り込みが発生しました", e);

		} catch (GooglePlayServicesRepairableException e) {//Google Play Services is not installed, up-to-date, or enabled
			Logger.error(Service.name.getText(), "Google Play Services is not installed, up-to-date, or enabled.", e);

		} catch (Exception e) {
			Logger.error(Service.name.getText(), "Other Exception.", e);

		}
		// Every caught exception ends here, so the result is never null.
		return ADID_EMPTY_VALUE;
	}

	@Override
	protected void onPostExecute(String adid) {
		SharedPreferences sp = MetaDataProxy.getPreferences(context_);
		// commit writes synchronously before track2 runs, so the stored ID is in place when that
		// call starts.
		sp.edit().putString(PrivaVioDevice.DeviceId.googleAdId.name(), adid).commit();

		PrivaVioConnector.track2(context_,browserInterceptor_);
	}

}
