/*
 * Runs one in-app billing purchase on a wait screen. onCreate checks that the activity was
 * launched for a result, picks a layout from the isSocial extra, takes the app ID from the intent
 * if none is set, and creates the billing helper with a BillingListener. When the listener reports
 * setup finished with RESULT_OK, the intent extras are turned into purchase data and startPurchase
 * hands the purchase flow to the helper on a worker thread. Results handled through
 * onActivityResult start a 60-second timer that shows error dialog 1203 unless a listener callback
 * finishes the activity first. Listener callbacks post their UI work through the shared handler.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.purchase.googlev3.BillingStateManager;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.purchase.googlev3.InAppBillingV3DialogCode;
import com.norratro.purchase.googlev3.InAppBillingV3ErrorCode;
import com.norratro.purchase.googlev3.PurchaseListener;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ResourceLoader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Google In App Billing V3 Activity
 *
 */
public final class InAppBillingV3Activity extends PurchaseActivityBase {

	/**
	 * page name
	 *
	 * @return page name(String)
	 */
	@Override
	public String getPageName() {
		return "purchase/in_app_billing";
	}

	/**
	 * Google インアプリケーションビリング オブジェクト
	 */
	private InAppBillingV3 billingHelper;

	/**
	 * 決済レスポンスコードタイマー
	 */
	private ScheduledExecutorService responseTimer;

	/**
	 * タイマー開始の有無
	 */
	private boolean responseTimerStarted = false;

	/**
	 * ソーシャル決済の有無
	 */
	private boolean isSocial;

	/**
	 * 最初の呼び出しの場合 true
	 */
	private boolean isFirst = true;

	/**
	 * ハンドラ
	 */
	private Handler handler = new Handler();

	/**
	 * Holds the most recent dialog built by onCreateDialog; onBillingSetupFinished cancels and
	 * dismisses it before starting a purchase.
	 */
	private Dialog dialog = null;

	/**
	 * PurchaseActivityBaseのonCreate()のオーバーライド.
	 *
	 * @param savedInstanceState 保存された状態. データがなければnull.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RuntimeLog.v("onCreate()");
		// Stops before any setup when the base class rejects the launch; billingHelper stays null,
		// so onDestroy does not call finish on it.
		if (!isValidateLaunch2(savedInstanceState)) {
			RuntimeLog.w("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}
		if (savedInstanceState != null) {
			// Restores isFirst after recreation, defaulting to true when the key is absent;
			// startPurchase reads it together with isSocial.
			isFirst = savedInstanceState.getBoolean("keyIsFirst", true);
		}
		// getCallingActivity is non-null only when the activity was started with
		// startActivityForResult; otherwise the else branch finishes.
		ComponentName componentName = getCallingActivity();
		if (componentName != null) {
			RuntimeLog.v("onCreate() getCallingActivity():" + componentName);
			// 呼び出し元がチャージフローでない場合、直接起動されたと見なす.
			boolean isDirectStarted = true;
			if (ChargeCoinActivity.class.getName().equals(
					componentName.getClassName())) {
				isDirectStarted = false;
			}
			// A launch from ChargeCoinActivity is not dismissable; any other caller makes it
			// dismissable and resets the shared purchase error code.
			setDismissable(isDirectStarted);
			RuntimeLog.v("onCreate() isDirectStarted():"	+ isDismissable());
			if (isDismissable()) {
				PurchaseErrorCode.resetErrorCode();
			}

			Intent intent = getIntent();
			// Besides the layout, isSocial decides whether showProgress and hideProgress touch the
			// text label, which is used only with the console layout.
			isSocial = intent.getBooleanExtra("isSocial", false);
			if (isSocial) {
				RuntimeLog.v("setContentView : Social");
				setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait_no_frame"));
			} else {
				RuntimeLog.v("setContentView : Console");
				setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
			}

			// アプリケーションIDの指定がない場合は、
			// EXTRA_APP_IDで指定されたアプリケーションIDをセットする.
			if (getAppId() == null || getAppId().length() == 0) {
				// Reached only when no app ID was set already; a missing extra finishes the
				// activity before the billing helper is created.
				String appId = intent.getStringExtra("appId");
				if (null == appId) {
					finish();
					return;
				}
				setAppId(appId);
			}

			try {
				// Billing events reach this activity only through the BillingListener; a failure
				// here finishes the activity and leaves billingHelper null.
				billingHelper =  InAppBillingV3.create(getApplicationContext(), getAppId(), new BillingListener());
			} catch (Exception e){
				RuntimeLog.e("InAppBilling Initialize fail:" , e);
				finish();
			}
		} else {
			RuntimeLog.w("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
		}
	}

	/**
	 * PurchaseActivityBaseのonResumeのオーバーライド.
	 */
	@Override
	public void onResume() {
		RuntimeLog.v("onResume()");
		super.onResume();
	}

	/**
	 * PurchaseActivityBaseのonRestartのオーバーライド.
	 */
	@Override
	public void onRestart() {
		RuntimeLog.v("onRestart()");
		super.onRestart();

	}

	/**
	 * PurchaseActivityBaseのonDestroy()のオーバーライド.
	 */
	@Override
	public void onDestroy() {
		RuntimeLog.v("onDestroy()");
		super.onDestroy();
		// billingHelper is cleared in finally whether finish succeeds, throws
		// IllegalStateException or is skipped, so a second destroy call does not finish it again.
		try {
			if (billingHelper != null) {
				billingHelper.finish();
			}
		} catch (IllegalStateException exception){
			return;
		} finally {
			billingHelper = null;
		}
	}

	/**
	 * PurchaseActivityBaseのonActivityResult()のオーバーライド.
	 * Google決済コードレスポンス受信定義
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		RuntimeLog.v("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		showProgress();

		// Requests the helper does not claim go to the base class; when the helper handles one, or
		// billingHelper is null, the response timer path runs instead.
		if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// The flag keeps a second result from restarting the 60-second window; the timeout
			// task and stopResponseTimer clear it.
			if (!responseTimerStarted) {
				responseTimerStarted = true;
				if (responseTimer != null && !responseTimer.isShutdown()) {
					responseTimer.shutdownNow();
				}
				try {
					RuntimeLog.v("Start response timer.");
					// A new single-thread executor is made each time because one that was shut
					// down accepts no more tasks; the task fires once after 60 seconds.
					responseTimer = Executors.newSingleThreadScheduledExecutor();
					responseTimer.schedule(new ResponseTimeoutTask(), 60L, TimeUnit.SECONDS);
				} catch (Exception e) {
					RuntimeLog.d("fial ", e);
				}
			}
			RuntimeLog.v("onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * キーイベントをすべて無効化する
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes every key event, back included, so keys do nothing on this
		// screen while billing runs.
		return true;
	}

	/**
	 * Activityの終了
	 *
	 * コードレスポンスタイマーの明示的な停止を追加
	 * @param resultCode リザルトコード
	 */
	@Override
	public void finishWithResult(int resultCode) {
		// Stopping the timer first cancels any pending timeout, so dialog 1203 is not shown after
		// the activity finishes.
		stopResponseTimer();
		super.finishWithResult(resultCode);
	}

	/**
	 * Activityの終了
	 * コードレスポンスタイマーの明示的な停止を追加
	 *
	 * @param resultCode リザルトコード
	 * @param data 結果Intent
	 */
	@Override
	public void finishWithResultIntent(int resultCode, Intent data) {
		stopResponseTimer();
		super.finishWithResultIntent(resultCode, data);
	}

	/**
	 * 購入処理の開始
	 */
	protected void startPurchase() {
		RuntimeLog.v("runPurchase()");
		final Activity activity = this;
		// Runs off the UI thread; every UI step inside is posted to handler.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// For a social purchase that is not the first call, a cancel result is posted to
				// the UI thread while this thread goes on to the purchase call below.
				if (isSocial && !isFirst) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							notifyPurchaseFinished();
							finishWithResult(Activity.RESULT_CANCELED);
						}
					});
				}
				// A RuntimeException from runPurchase5 records an EXTRA_INVALD internal error and
				// shows dialog 1006 on the UI thread.
				try {
					// 購入処理を開始
					billingHelper.runPurchase5(activity);
				} catch (RuntimeException e) {
					// 購入時に不正な値が渡された場合
					PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
					handler.post(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(1006);
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Returns the helper's verdict on the intent extras; a social purchase first resolves a base
	 * path from the store URL plus "game/". False makes onBillingSetupFinished show dialog 1006.
	 */
	protected boolean processPurchase(Intent data, boolean isSocial) {
		boolean ret = false;
		if (isSocial) {
			ResourceLoader.initialize(getApplicationContext());
			String basePath = ResourceLoader.resolveBasePath(getApplicationContext(), ServiceUrls.getStoreUrl()	+ "game/", true ,true);
			ret = billingHelper.extractDataSocial(data, basePath);
		} else {
			ret = billingHelper.extractDataConsole(data);
		}
		return ret;
	}

	/**
	 * プログレスバーの表示
	 */
	protected void showProgress() {
		// Views are looked up by resource name on every call, so this works for whichever wait
		// layout onCreate set.
		ProgressBar indicator = (ProgressBar)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar"));
		indicator.setVisibility(View.VISIBLE);
		if (!isSocial) {
			TextView text = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_txt"));
			text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * プログレスバーの非表示
	 */
	protected void hideProgress() {
		ProgressBar indicator = (ProgressBar)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar"));
		indicator.setVisibility(View.INVISIBLE);
		if (!isSocial) {
			TextView text = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_txt"));
			text.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 決済コード返却待ちタイマースレッド
	 *
	 */
	private class ResponseTimeoutTask extends Thread {
		@Override
		public void run() {
			RuntimeLog.v("ActivityFinishTask: Time out.");
			// Clearing the flag lets a later result start a new timer; the dialog is posted
			// because this runs on the executor thread.
			responseTimerStarted = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// レスポンスタイムアウト処理
					BillingStateManager.clearState();
					// Billing state is cleared before the timeout dialog 1203 appears.
					showErrorDialog(1203);
				}
			});
		}
	}

	/**
	 * コードレスポンスタイマー停止処理
	 */
	private void stopResponseTimer() {
		// Works when no timer was ever created, and always clears responseTimerStarted.
		if (responseTimer != null && !responseTimer.isShutdown()) {
			responseTimer.shutdownNow();
		}
		responseTimerStarted = false;
	}

	private void showErrorDialog(int dialogId){
		showDialog(dialogId);
	}

	@Override
	public Dialog onCreateDialog(int which) {
		// Only non-null dialogs replace the stored reference.
		Dialog ret = super.onCreateDialog(which);
		if (ret != null) {
			dialog = ret;
		}
		return ret;
	}

	private class BillingListener implements PurchaseListener {
		@Override
		public void onStart() {
			// The wait indicator is hidden once the purchase flow starts.
			hideProgress();
		}

		@Override
		public void onBillingSetupFinished(InAppBillingV3ErrorCode code) {
			RuntimeLog.v("OnFinishCheckBillingSupport:" + code.toString());
			// Only RESULT_OK goes on to the purchase; any other code shows dialog 1006.
			if (code == InAppBillingV3ErrorCode.RESULT_OK) {
				try {
					if (!processPurchase(getIntent(), isSocial)) {
						PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
						showErrorDialog(1006);
						return;
					}
					// Resetting currentDialogId to -1 tells the base class that no dialog is
					// current before the purchase starts.
					if (dialog != null) {
						dialog.cancel();
						dialog.dismiss();
						currentDialogId = -1;
					}
					startPurchase();
				} catch (NullPointerException npe) {
					// Null or illegal-argument failures while reading the intent are reported the
					// same way as invalid extras.
					PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
					showErrorDialog(1006);
				} catch (IllegalArgumentException iae) {
					PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
					showErrorDialog(1006);
				}
			} else {
				showErrorDialog(1006);
			}
		}

		@Override
		public void onCancelPurchase() {
			RuntimeLog.v("OnCancelPurchase");
			// finishWithResult also stops the response timer before finishing.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 決済のキャンセルとしてActivityの処理結果を設定して終了する
					finishWithResult(Activity.RESULT_CANCELED);
				}
			});
		}

		@Override
		public void onResult(final String coinBalance, final String paymentId) {
			RuntimeLog.v("onFinishPurchase");
			handler.post(new Runnable() {
				@Override
				public void run() {
					// コインの数をIntentにセットする
					final Intent data = new Intent();
					// The balance string goes back to the caller as the coinBalance extra;
					// paymentId is passed to finishWithPaymentSuccess separately.
					data.putExtra("coinBalance", coinBalance);
					// 決済完了処理を無事終了したのでタイマーを停止させる
					stopResponseTimer();
					// Activityの処理結果を設定して終了する
					finishWithPaymentSuccess(data, paymentId);
				}
			});
		}

		@Override
		public void showDialog2(final InAppBillingV3DialogCode dialogCode) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Other error maps to 1006, connection error to 1001, all-finish to 1206 and
					// communication error to 1000; any other code shows nothing.
					switch (dialogCode) {
					case DIALOG_ID_OTHER_ERROR:			// その他のエラー
						showErrorDialog(1006);
						break;
					case DIALOG_ID_CONNECTION_ERROR:		// エラー(通信エラー)
						showErrorDialog(1001);
						break;
					case DIALOG_ID_OTHER_ERROR_ALL_FINISH:
						showErrorDialog(1206);
						break;
					case DIALOG_ID_COMMNICATION_ERROR:	// 確認中断
						showErrorDialog(1000);
						break;
					default:
						break;
					}
				}
			});
		}
	}
}
