/*
 * Enables the tracker only when the app metadata holds a non-empty access code, then forwards a
 * few events to PrivaVioConnector. While the tracker is not yet valid, setContext, setKey and
 * setRootTag each run setupSession. setupSession reads the access code and turns on mIsValid and
 * mMarsUse together, and stopSession clears both. Most track methods only log while valid;
 * trackEvent and the purchase methods are the ones that send data, using action keys built from
 * the app ID. The static helpers repeat the access-code check on their own and do not touch
 * instance state.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

import org.json.JSONObject;

/**
 * マーズングトラッカー実装.
 *
 */
public final class TrackerMars implements noProguardInterface, ITracker{
	/** コンテキスト. */
	private Context	mContext = null;
	/** 有効フラグ. */
	private boolean mIsValid = false;
	/** 現在表示しているPage名. */
	private String mPageName = null;
	/** 項目キー最大文字数. */
	private static final int ACRTION_KEY_MAX_LENGTH = 30;

	/** MarsUse flag. */
	private boolean mMarsUse = false;

	/** 上長キー：アクセスコード. */
	private static final String PATAM_NAME_ACCESSCODE	= "accessCode";
	/** 上長キー：デバイスUDID. */
	private static final String PATAM_NAME_UDID			= "udid";

	/**
	 * コンストラクタ.
	 */
	public TrackerMars() {
		super();
	}

	/**
	 * コンテキストをセット.
	 */
	public void setContext(Context context) {
		// Only a call made while not valid stores the context, so once setup succeeds, later
		// contexts are ignored.
		if(!mIsValid) {
			mContext = context;
			setupSession();
		}
	}

	public void setKey(String key, String value) {
		// The key and value are not stored; the call only retries setup while the tracker is not
		// yet valid.
		if (!mIsValid) {
			setupSession();
		}
	}

	public void setRootTag(String key) {
		if (!mIsValid) {
			setupSession();
		}
	}

	/**
	 * マーズングのセットアップ
	 */
	private void setupSession() {
		try {
			RuntimeLog.d("setupSession()");

			if (mIsValid) {
				//セッション中の場合はセッションを閉じる
				stopSession();
			}

			String accessCode = MetaDataProxy.getString(mContext,MetaData.AccessCode);
			// A null or empty code leaves both flags false, so every track call stays a no-op
			// until a later setter retries setup.
			if( (accessCode != null) && (accessCode.length() >  0) ){
				mMarsUse = true;
				mIsValid = true;
			}
			

		} catch (Throwable th) {
			// A failure here is logged and leaves the flags unchanged; mPageName is still reset
			// below.
			RuntimeLog.e("Get Mars Setup fail ");
			RuntimeLog.d(th.toString());
		}
		mPageName = null;
	}

	/**
	 * セッション中断.
	 */
	public void stopSession() {
		try {
			RuntimeLog.d("stopSession()");
		} catch (Throwable th) {
			RuntimeLog.e(th);
		}
		mMarsUse = false;

		mIsValid = false;
	}

	/**
	 * スレッド同期を行う.
	 */
	public void dispatch() {
		try {
			if (mIsValid) {
				RuntimeLog.d("dispatch()");
			}
		} catch (Throwable th) {
			RuntimeLog.e(th);
		}
	}

	/**
	 * ページ表示を記録.
	 */
	public void trackPageView(String pageURL) {
		try {
			if(mIsValid) {
				RuntimeLog.d("trackPageView(" + pageURL + ")");
			}
		} catch (Throwable th) {
			RuntimeLog.e(th);
		}
		// The page name is recorded whether or not the tracker is valid.
		mPageName = pageURL;
	}

	/**
	 * イベント登録.
	 */
	public void trackEvent(String event) {
		try {
			if (mIsValid) {
				RuntimeLog.d("trackEvent(" + event + ")");
				if(mMarsUse){
					//イベント種別がinitial,launchの場合のみ実行
					if(event.equals("initial") || event.equals("launch")){
						PrivaVioConnector.track(mContext);
					}
				}
			}
		} catch (Throwable th) {
			RuntimeLog.e(th);
		}
	}

	/**
	 * イベント登録.
	 */
	public void trackEventWithInt(String category, TrackingUtil.IntFormat format, int value) {
		try {
			if (mIsValid) {
				RuntimeLog.d("trackEventWithInt()");
			}
		} catch (Throwable th) {
			RuntimeLog.e(th);
		}
	}

	/**
	 * イベント登録.
	 */
	public void trackEventWithString(String category, String value) {
		try {
			if (mIsValid) {
				RuntimeLog.d("trackEventWithString()");
			}
		} catch (Throwable th) {
			RuntimeLog.e(th);
		}
	}

	/**
	 * アイテムを購入した時のイベントを登録.
	 */
	public void trackPurchaseItem(String itemName,String itemCode,int quantity,int itemId,String transactionId) {
		try {
			if (mIsValid) {
				RuntimeLog.d("trackPurchaseItem(" + itemName + "," + itemCode + "," + quantity + ","+ itemId + "," + transactionId + ")");
				if(mMarsUse){
					String subscripID = ServiceManager.getInstance().getAppId();
					//アクションキー = サブスクリプションID + Item(I)＋項目(10桁表記、0で埋める)  +　G(固定)　＋数量(最大文字数に収まる場合のみ)
					String mActionKey =
						subscripID.concat("I").concat(String.format("%010d", itemId)).concat("G");
					// Example: app ID "ABC" and itemId 42 give "ABCI0000000042G" (15 characters).
					// A quantity of 5 adds one character, for 16, which is within 30, so the key
					// becomes "ABCI0000000042G5". When the quantity digits would push the key past
					// 30, they are dropped, but the base key is never shortened.
					if( (mActionKey.length() + String.valueOf(quantity).length()) <= ACRTION_KEY_MAX_LENGTH ){
						mActionKey = mActionKey.concat(String.valueOf(quantity));
					}

					RuntimeLog.d("Action Key:" + mActionKey);
					PrivaVioConnector.event(mContext, mActionKey);
				}
			}
		} catch (Throwable th) {
			RuntimeLog.e(th);
		}
	}

	/**
	 * コインを購入した時のイベントを登録.
	 */
	public void trackPurchaseCoin(String source,int quantity,String transactionId) {
		try {
			if (mIsValid) {
				RuntimeLog.d("trackPurchaseCoin(" + source + "," + quantity + "," + transactionId + ")");
				// A quantity of zero or less sends nothing. Example: app ID "ABC" and quantity 100
				// give "ABCG100", with no length limit applied.
				if(mMarsUse && quantity > 0 ){
					String subscripID = ServiceManager.getInstance().getAppId();
					//アクションキー = サブスクリプションID +G( Fix) +　"コイン購入数"
					String mActionKey = subscripID + "G" + quantity;

					RuntimeLog.d("Action Key:" + mActionKey);
					PrivaVioConnector.event(mContext, mActionKey);
				}
			}
		} catch (Throwable th) {
			RuntimeLog.e(th);
		}
	}

	/**
	 * カスタムデータを登録(何もしない).
	 */
	public void setAttributeString(boolean isPage, int idx, String ket, String value) {
	}

	/**
	 * カスタムデータを登録(何もしない).
	 */
	public void setAttributeInt(boolean isPage, int idx, String ket, TrackingUtil.IntFormat intAttributionFormat, int value) {
	}

	/**
	 * Mars情報を出力.
	 *
	 * @param context コンテキスト
	 * @return アクセスコードとUDIDのJSON文字列(対象外・失敗時は空文字)
	 */
	public static String getAppInfo( Context context){
		RuntimeLog.d("getAppInfo" );
		// Stays empty when there is no access code or when any step throws; otherwise it becomes a
		// JSON object with the accessCode and udid keys.
		String strRet = "";
		try{
			String accessCode = MetaDataProxy.getString(context,MetaData.AccessCode);
			if( (accessCode != null) && (accessCode.length() >  0) ){
				JSONObject json = new JSONObject();
				String udid = PrivaVioDevice.getId(context);
				json.put(PATAM_NAME_ACCESSCODE, accessCode);
				json.put(PATAM_NAME_UDID, udid);
				strRet =  json.toString();
			}
			else{
				RuntimeLog.d("not MARS" );
			}
		}
		catch(Throwable th ){
			RuntimeLog.e("Get Mars Appinfo fail ");
			RuntimeLog.d(th.toString());
		}
		return strRet;
	}

	/**
	 * Mars該当チェック出力.
	 *
	 * @param context コンテキスト
	 * @return true Mars対象：false Mars対象なし
	 */
	public static boolean getMarsStatus( Context context){
		// Uses the same non-empty access-code test as setupSession, without changing any tracker's
		// flags.
		boolean isMars = false;
		RuntimeLog.d("getMarsStatus" );
		try{
			String accessCode = MetaDataProxy.getString(context,MetaData.AccessCode);
			if( (accessCode != null) && (accessCode.length() >  0) ){
				isMars = true;
			}
			else{
				RuntimeLog.d("not MARS" );
			}
		}
		catch(Throwable th ){
			RuntimeLog.e("Get Mars Status fail ");
			RuntimeLog.d(th.toString());
		}
		return isMars;
	}
}
