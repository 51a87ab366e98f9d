package com.norratro.purchase.amazon;

import android.content.Context;

import com.norratro.purchase.CoinChargeNotifier;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiImpl.JsonResult;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;

import java.io.ObjectInputStream;

/**
 * Amazon課金(v1)の管理
 *
 * 完了通知が済んでいない決済はアプリのファイル"AIA.bin"に残り、次の通信時にサーバへ通知される。
 */
public final class AmazonPurchaseManager {

	private static final String CACHE_FILE = "AIA.bin";

	private static AmazonPurchaseManager instance = null;

	private Context context;

	private boolean billingInProgress = false;

	private AmazonPurchaseManager() {
	}

	public static synchronized AmazonPurchaseManager getInstance() {
		if (instance == null) {
			instance = new AmazonPurchaseManager();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 新しい購入のために状態を初期化する
	 */
	public void reset(Context context) {
		setContext(context);
		billingInProgress = false;
	}

	public void setBillingInProgress(boolean billingInProgress) {
		this.billingInProgress = billingInProgress;
	}

	/**
	 * 画面の終了時に購入中の状態を解除する
	 */
	public void stopDelivery() {
		RuntimeLog.d("stopDelivery() billingInProgress:" + billingInProgress + " context:" + context);
		billingInProgress = false;
	}

	/**
	 * 完了通知が済んでいない決済を読み込む
	 *
	 * @return 決済 (ないか読めない場合はnull)
	 */
	public static PendingPurchaseData readCache(Context context) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(CACHE_FILE));
			try {
				return (PendingPurchaseData) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			RuntimeLog.e("readCache error", e);
			return null;
		}
	}

	/**
	 * 完了通知が済んでいない決済をサーバへ通知し、済んだら削除する
	 *
	 * @param data 決済
	 * @param delayed 遅延通知
	 */
	public static void chargeCachedCoins(Context context, PendingPurchaseData data, boolean delayed) {
		JsonResult result = WebApiImpl.completePurchaseCoin(context, data.accessToken, data.coinId,
				data.settlementType, data.settlementNo, data.settlementResult, data.signature, delayed);
		RuntimeLog.d("chargeCachedCoins() result:" + result.getResultCode());
		if (WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
			context.deleteFile(CACHE_FILE);
			CoinChargeNotifier.showChargeSuccessNotification(context);
		}
	}
}
