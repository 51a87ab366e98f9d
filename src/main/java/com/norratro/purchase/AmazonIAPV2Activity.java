/*
 * Shows a waiting screen while an Amazon in-app purchase runs. onCreate validates the launch,
 * resolves the app id, extracts purchase data from the intent and starts the purchase on a worker
 * thread. AmazonPurchaseManager reports back through PurchaseCallback, whose methods post to the
 * handler to finish with success, cancel, or show an error dialog. Lifecycle hooks record whether
 * the screen was on when the activity stopped, and returning while it was on counts as a user
 * cancel. The shared manager is reset in onDestroy.
 */
package com.norratro.purchase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.purchase.amazonv2.AmazonErrorCode;
import com.norratro.purchase.amazonv2.AmazonPurchaseManager;
import com.norratro.purchase.amazonv2.IAPV2DialogCode;
import com.norratro.purchase.amazonv2.PurchaseListener;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ResourceLoader;

public class AmazonIAPV2Activity extends PurchaseActivityBase {

	/**
	 * Restored from saved state, where it is always false, so a recreated activity knows the
	 * purchase was already started.
	 */
	private boolean isFirst = true;
	private boolean isSocial;
	private Handler handler = new Handler();

	private static AmazonPurchaseManager purchaseManager;

	/**
	 * Static so it outlives the instance; written in onStop and read in onRestart.
	 */
	private static boolean screenOn = true;

	@Override
	public String getPageName() {
		return "purchase/amazonv2";
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {

		RuntimeLog.d("onCreate()");
		super.onCreate(savedInstanceState);

		// Uses the non-translucent dialog theme while the item list screen is running.
		if(ItemListActivity.isRunning == true)
			this.setTheme(com.norratro.GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));

		if (!isValidateLaunch2(savedInstanceState)) {
			RuntimeLog.d(
					"onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}

		if (savedInstanceState != null) {
			isFirst = savedInstanceState.getBoolean("keyIsFirst", true);
		}

		isSocial = this.getIntent().getBooleanExtra("isSocial", false);

		if (isSocial) {
			RuntimeLog.v("setContentView : Social");
			setContentView(com.norratro.GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait_no_frame"));
		} else {
			RuntimeLog.v("setContentView : Console");
			setContentView(com.norratro.GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
		}

		ComponentName caller = getCallingActivity();

		RuntimeLog.d("onCreate() getCallingActivity():" + caller);

		// Without a calling activity the activity was not started for a result, so it finishes at
		// once.
		if (caller != null) {
			// Dismissable unless launched from ChargeCoinActivity, and only then is the previous
			// error code cleared.
			setDismissable(!ChargeCoinActivity.class.
					getName().equals(caller.getClassName()));
			RuntimeLog.d("onCreate() isDirectStarted():" + isDismissable());

			if (isDismissable()) {
				PurchaseErrorCode.resetErrorCode();
			}

			// The intent's appId is used only when none is set yet; with neither, the activity
			// finishes.
			if (getAppId() == null || getAppId().length() == 0) {
				String appId = getIntent().getStringExtra(
						"appId");

				if (appId == null) {
					finish();
					return;
				} else {
					setAppId(appId);
				}
			}

			purchaseManager = AmazonPurchaseManager.getInstance(getApplicationContext());
			boolean isExtractData = false;
			
			// Social launches build the store game URL and extract data with it, while console
			// launches use the intent alone.
			if (isSocial) {
				ResourceLoader.initialize(getApplicationContext());
	   			String gameUrl = ResourceLoader.buildUrl(getApplicationContext(), ServiceUrls.getStoreUrl() + "game/", true, true);		
				isExtractData = purchaseManager.extractSocialData(getIntent(), gameUrl);
			} else {
				isExtractData = purchaseManager.extractData5(getIntent());
			}

			// Invalid extras record an internal error and show dialog 1006 without starting the
			// purchase.
			if (isExtractData == false) {

				PurchaseErrorCode.setErrorCode2(
					PurchaseErrorCode.
					   createErrorCodeInternal2(PurchaseErrorCode.
							   PurchaseInternalErrorDetail.EXTRA_INVALD));
				showDialog(1006);
				return;
			} else {
				runPurchase();
			}

		} else {
			RuntimeLog.d(
					"onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
		}
	}

	@Override
	public void onResume() {
		RuntimeLog.d("onResume()");
		super.onResume();
	}

	@Override
	public void onRestart() {
		RuntimeLog.d("onRestart()");
		super.onRestart();

		// Coming back while the screen was on counts as a user cancel
		if (screenOn) {
			AmazonErrorCode.setErrorCode2(
				AmazonErrorCode.createErrorCode(0, 5));

			showErrorDialog(1206);
		}
	}

    @Override
	public void onPause() {
		RuntimeLog.v("onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		
		RuntimeLog.v("onStop()");
		super.onStop();

		PowerManager manager = (PowerManager) this.
				getSystemService(Context.POWER_SERVICE);
		screenOn = manager.isScreenOn();
		RuntimeLog.v("screen on:" + screenOn);
	}
    
	@Override
	public void onDestroy() {
		RuntimeLog.d("onDestroy()");
		super.onDestroy();

		// purchaseManager is static, so destroying any instance resets the manager that a
		// recreated instance would also use.
		if(purchaseManager != null){
			purchaseManager.reset();
		}
	}
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
    	// Consumes every key event, Back included, so none reach the views or the default
    	// handling.
    	return true;
    }    	

	@Override
	public void finishWithResult(int status) {
		super.finishWithResult(status);
	}

	@Override
	public void finishWithResultIntent(int status, Intent intent) {
		super.finishWithResultIntent(status, intent);
	}

    /**
     * Results may arrive off the UI thread, so each callback posts its work to the activity's
     * handler.
     */
    private class PurchaseCallback implements PurchaseListener {

		@Override
		public void onCancelPurchase() {
			RuntimeLog.v("OnCancelPurchase");

			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Handle when user cancels purchase dialog.
					AmazonErrorCode.setErrorCode2(
						AmazonErrorCode.createErrorCode(0, 5));
					// The cancel error code is paired with result code 1206.
					finishWithResult(1206);
				}
			});  	
		}

		@Override
		public void onFinishPurchase(final String coinBalance, final String paymentId) {
			RuntimeLog.v("onFinishPurchase");

			handler.post(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent();
					intent.putExtra("coinBalance", coinBalance);
					finishWithPaymentSuccess(intent, paymentId);
				}
			});

		}

		@Override
		public void showDialogWithError(final IAPV2DialogCode code) {

			handler.post(new Runnable() {

				@Override
				public void run() {
					// Maps the manager's dialog codes to dialog ids; any other code is ignored.
					switch (code) {
						case DIALOG_ID_COMMNICATION_ERROR:
						showErrorDialog(1000);
						break;

						case DIALOG_ID_CONNECTION_ERROR:
						showErrorDialog(1001);
						break;

						case DIALOG_ID_OTHER_ERROR_ALL_FINISH:
						showErrorDialog(1206);
						break;

						case DIALOG_ID_OTHER_ERROR:
						showErrorDialog(1006);
						break;

						default:
						break;
					}
				}
			});
		}

		@Override
		public void onPreStartIntent() {
			// Hides the spinner when the manager signals it is about to start an intent.
			hideProgress();
		}
    }     

	protected void runPurchase() {
		RuntimeLog.d("runPurchase");

		final AmazonIAPV2Activity activity = this;
		new Thread(new Runnable() {

			@Override
			public void run() {

				// After recreation the activity is finished on the UI thread, but the purchase
				// call below is still made.
				if (isFirst == false) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Restored instance: report the purchase as finished and close
							notifyPurchaseFinished();
							finishWithResult(RESULT_CANCELED);
						}
					});
				}

				// Runs on this worker thread; a RuntimeException becomes an internal error, and
				// dialog 1006 is posted to the UI thread.
				try {
					purchaseManager.runPurchase4(activity, new PurchaseCallback());
				}catch(RuntimeException re){
					PurchaseErrorCode.setErrorCode2(
					        PurchaseErrorCode.createErrorCodeInternal2(
					                PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
					handler.post(new Runnable() {
						@Override
						public void run() {
							showErrorDialog(1006);
						}
					});					
				}
			}
		}).start();
	}

	protected void hideProgress()	{
		ProgressBar pb_ = (ProgressBar)
				findViewById(com.norratro.GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar"));
		pb_.setVisibility(View.INVISIBLE);
		
		// The text view exists only in the console layout, hence the isSocial check.
		if (!isSocial) {
			TextView txt_ = (TextView)
					findViewById(com.norratro.GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_txt"));
			txt_.setVisibility(View.INVISIBLE);
		}
	}

	private void showErrorDialog(int dialogId) {
		showDialog(dialogId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		RuntimeLog.d("onSaveInstanceState() BUNDLE_KEY_IS_FIRST SET false");
		// Makes any restored instance take the finish path in runPurchase.
		outState.putBoolean("keyIsFirst", false);
	}
}
