/*
 * Runs one Amazon in-app purchase behind a waiting screen and reports the outcome to the activity
 * that started it for a result. onCreate checks the launch, reads the purchase parameters from the
 * intent and calls runPurchase2, which either builds a payment id locally for coin-only charges or
 * fetches one from the web API on a background task, then starts the purchase with it. The handler
 * turns incoming Messages into tracking calls and a success finish, or into a PurchaseErrorCode
 * plus an error dialog. Dialogs raised while paused are held in pendingDialogId and shown on the
 * next onResume. Static helpers replay a purchase cached in AIA.bin on a separate thread.
 */
package com.norratro.purchase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.norratro.GgeeSdk;
import com.norratro.purchase.amazon.AmazonPurchaseManager;
import com.norratro.purchase.amazon.AmazonPurchaseResponseCode;
import com.norratro.purchase.amazon.PendingPurchaseData;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.AsyncTaskEx;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.AccessTokenResult;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiImpl.JsonResult;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;
import com.norratro.webapi.WebApiRequestBase.WebApiRequestType;

import java.security.SecureRandom;

/**
 * Implementation of in-app billing (Amazon version).
 */
@SuppressWarnings("unused")
public class AmazonPurchaseActivity extends PurchaseActivityBase {
	
	public static boolean sDefaultFlag = false;

	/** PaymentId fetcher class. **/
	private class GetPaymentIdTask extends AsyncTaskEx<Void, Void, JsonResult> {

		/**
		 * Runs on the background thread: on RESULT_OK it calls startPurchaseWithPaymentId right
		 * here, before onPostExecute runs, and the JsonResult is returned whatever its code so the
		 * UI side can report it.
		 */
		protected JsonResult fetchPaymentId(final Void... params) {

			notifyPurchaseStarted();
			
			/* Fetch PaymentId from the server. */
			final JsonResult jsonResult = WebApiImpl.getItemPaymentId(
					getApplicationContext(), getAccessToken(), itemCode);

			final WebApiImplResultCode webApiImplResultCode = jsonResult.getResultCode();
			if (WebApiImplResultCode.RESULT_OK == webApiImplResultCode) {

				/* Success */

				final AccessTokenResult accessTokenResult = (AccessTokenResult) jsonResult.getJsonResult();
				final String paymentId = accessTokenResult.getPaymentId();
				startPurchaseWithPaymentId(paymentId);
			}

			// Return json data.
			return jsonResult;
		}

		/**
		 * Runs on the UI thread after the fetch and maps each web API result code to an error code
		 * and a dialog id; these branches call showDialog directly instead of showDialogIfActive2,
		 * so no pending id is recorded.
		 */
		protected void handlePaymentIdResult(final JsonResult jsonResult) {

			// Once the activity is finishing, no dialog or message is raised, so neither an error
			// code nor a what 1 message comes from this result.
			if (isFinishing()) {
				RuntimeLog.d("AmazonPurchaseActivity:isFinishing()==true");
				return;
			}

			final WebApiImplResultCode webApiImplResultCode = jsonResult.getResultCode();
			RuntimeLog.v("GetPaymentIdTask webApiImplResultCode:" + webApiImplResultCode);

			switch (webApiImplResultCode) {

			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApiHttp2(
																	jsonResult.getRequestType(),
																	jsonResult.getHttpResponseCode()));
				showDialog(1000);
				break;

			case JSON_RESULT_ERROR:
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApiJson2(
																	jsonResult.getRequestType(),
																	jsonResult.getErrorMessage()));
				showDialog(1206);
				break;

			case PARAMETER_ERROR:
			case ACCESS_TOKEN_ERROR:
			case JSON_ERROR_OTHERS:
			case XML_PARSE_ERROR:
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi2(
																				jsonResult.getRequestType(),
																				webApiImplResultCode));
				showDialog(1006);
				break;

			case NETWORK_NOT_CONNECTED:
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi2(
																				jsonResult.getRequestType(),
																				webApiImplResultCode));
				showDialog(1001);
				break;

			// The purchase was already started in fetchPaymentId; here only a what 1 message with
			// no payload is posted to the handler, the same one runPurchase2 posts for coin-only
			// charges.
			case RESULT_OK:

				/* Payment id fetched; notify the handler. */
				handler.sendMessage(handler.obtainMessage(1, null));
				break;

			default:
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi2(
																				jsonResult.getRequestType(),
																				webApiImplResultCode));
				showDialog(1006);
				break;
			}
		}

		@Override
		protected JsonResult doInBackground(final Void... params) {
			return fetchPaymentId(params);
		}

		@Override
		protected void onPostExecute(final JsonResult result) {
			handlePaymentIdResult(result);
		}
	}

	/**
	 * Read from the intent extra "isChaegeCoinOnly"; when true no itemCode is required, no payment
	 * id is fetched and no item tracking is sent.
	 */
	protected boolean isChargeCoinOnly = false;

	protected int coinId;

	protected String settlementType;

	protected String itemCode;

	protected int itemId;

	protected String itemCoinQuantity;

	protected String coinQuantity;

	protected AmazonPurchaseManager paymentManager;

	protected Intent savedIntent;

	protected boolean isActive = false;

	/**
	 * Id of an error dialog raised while the activity was not resumed; -1 means none, and only the
	 * latest id is kept.
	 */
	protected int pendingDialogId = -1;

	/** Help handle callbacks on the UI thread. **/
	protected final Handler handler = new Handler() {
		// Every message is handled on the looper this Handler was created on; any exception in a
		// branch is caught below and reported as an internal error.
		@Override
		public void handleMessage(Message msg) {
			try {
				final int what = msg.what;
				RuntimeLog.d("AmazonInAppControl result code:" + what);

				switch (what) {
				// Billing succeeded.
				case 8196: {
					RuntimeLog.d("MSG_BILLING_SUCCEED");
					final int iCoinQuantity = CoinChargeNotifier.parseCoinValue(coinQuantity);
					RuntimeLog.d("handleMessage() coinQuantity:" + iCoinQuantity);
					
					final int purchaseQuantity;
					// parseCoinValue yields -1 for a quantity it cannot use, which is tracked as
					// 0; for example a null coinQuantity extra would be tracked as 0 only if it
					// parses to -1.
					if (-1 == iCoinQuantity) {
						purchaseQuantity = 0;
					} else {
						purchaseQuantity = iCoinQuantity;
					}
					
					// Only service id 12 passes coinId to the coin tracking call; other services
					// use the overload without it.
					if (ServiceManager.getInstance().getServiceId() == 12) {
						TrackingUtil.trackPurchaseCoin("InAppBilling", coinId, purchaseQuantity, getPaymentId());
					} else {
						TrackingUtil.trackPurchaseCoin("InAppBilling", purchaseQuantity, getPaymentId());
					}

					// Coin-only charges skip item tracking, since itemCode is not read from the
					// intent for them.
					if (!isChargeCoinOnly) {
						final int iItemCoinQuantity = CoinChargeNotifier.parseCoinValue(itemCoinQuantity);
						RuntimeLog.d("handleMessage() itemCoinQuantity:" + iItemCoinQuantity);
						
						final int purchaseItemQuantity;
						if (-1 == iItemCoinQuantity) {
							purchaseItemQuantity = 0;
						} else {
							purchaseItemQuantity = iItemCoinQuantity;
						}
						TrackingUtil.trackPurchaseItem(
								ItemInfoActivity.translate(itemCode),
								itemCode, purchaseItemQuantity, itemId, getPaymentId());
					}
					// The coin balance is taken from the message's data bundle and handed back
					// unchanged as the "coinBalance" extra of the result intent.
					final Bundle bundle = msg.getData();
					final String coinBalance = bundle.getString("coinBalance");
					final Intent intent = new Intent();
					intent.putExtra("coinBalance", coinBalance);

					finishWithPaymentSuccess(intent, getPaymentId());

					break;
				}

				// Web API event.
				case 16385: {
					// For this message arg1 carries the WebApiImplResultCode index, arg2 the HTTP
					// status used for HTTP errors, and the data bundle carries the request type
					// index and any JSON error text.
					final WebApiImplResultCode webApiImplResultCode = WebApiImplResultCode.fromIndex(msg.arg1);

					/* A web API request failed. */

					Bundle bundle2 = msg.getData();
					final WebApiRequestType webApiRequestType = WebApiRequestType.fromIndex(bundle2.getInt("webApiRequestType"));

					RuntimeLog.d("WebApiRequestType=" + webApiRequestType);
					RuntimeLog.d("WebApiImplResultCode=" + webApiImplResultCode);

					switch (webApiImplResultCode) {

					case HTTP_CLIENT_ERROR:
					case HTTP_SERVER_ERROR:
					case HTTP_OTHER_RESPONSE_CODE:
						PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApiHttp2(
																			webApiRequestType, msg.arg2));

						// Web API failures here go through showDialogIfActive2, so a failure
						// arriving while paused is shown on the next onResume.
						showDialogIfActive2(1200);
						break;

					case JSON_RESULT_ERROR:
						PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApiJson2(
																			webApiRequestType, bundle2.getString("ggeeWebApiJsonError")));

						showDialogIfActive2(1206);
						break;

					case PARAMETER_ERROR:
					case ACCESS_TOKEN_ERROR:
					case JSON_ERROR_OTHERS:
					case XML_PARSE_ERROR:
						PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi2(
																			webApiRequestType, webApiImplResultCode));
						showDialogIfActive2(1206);
						break;

					case NETWORK_NOT_CONNECTED:
						PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi2(
																			webApiRequestType, webApiImplResultCode));
						showDialogIfActive2(1201);
						break;

					default:
						PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi2(
																			webApiRequestType, webApiImplResultCode));
						showDialogIfActive2(1206);
						break;
					}

					break;
				}
				// In-app billing error.
				case 8256: {
					/* In app billing was failed. */
					final AmazonPurchaseResponseCode responseCode = AmazonPurchaseResponseCode.fromIndex(msg.arg1);
					// The error code is recorded for every response code, but only the three codes
					// below raise a dialog; any other code leaves the activity on the waiting
					// screen.
					PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchase2(responseCode));
					switch (responseCode) {

					case RESULT_SERVICE_UNAVAILABLE:
						showDialogIfActive2(1001);
						break;

					case RESULT_ITEM_UNAVAILABLE:
						showDialogIfActive2(1206);
						break;

					case RESULT_ERROR:
						showDialogIfActive2(1206);
						break;

					default:
						break;
					}

					break;
				}

				}
			} catch (final Exception e) {
				// Any exception, such as one thrown by an index lookup, is reported as an
				// EXTRA_INVALD internal error.
				RuntimeLog.e("handleMessage error:" + e.toString());
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
				showDialogIfActive2(1206);
			}
		}

	};

	@Override
	public void onCreate(final Bundle icicle) {
		RuntimeLog.d("onCreate()");

		super.onCreate(icicle);

		if (ItemListActivity.isRunning) {
			setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));
		}

		if (!isValidateLaunch2(icicle)) {
			/* Invalid launch. */
			RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}

		setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));

		// Check the calling activity.
		final ComponentName componentName = getCallingActivity();
		// getCallingActivity is null when the activity was not started with
		// startActivityForResult, and such a launch is finished at once below.
		RuntimeLog.d("onCreate() getCallingActivity():" + componentName);

		if (null != componentName) {
			// Launched from ChargeCoinActivity the activity is not dismissable; then errors set
			// earlier are kept, and accessToken and serviceId are not required in extractData2.
			setDismissable(!ChargeCoinActivity.class.getName().equals(componentName.getClassName()));
			RuntimeLog.d("onCreate() isDirectStarted():" + isDismissable());
			if (isDismissable()) {
				// Reset all errors.
				PurchaseErrorCode.resetErrorCode();
			}

			// Extract data from the intent.
			if (!extractData2(getIntent())) {
				/* Internal Error. */
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
				// extractData2 failed, so runPurchase2 is never called and the activity stays open
				// only to show this dialog.
				showDialog(1006);
				return;
			}

			// Purchase execution method.
			runPurchase2();

		} else {
			RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
		}
	}

	@Override
	public void onResume() {
		RuntimeLog.d("onResume()");

		super.onResume();

		isActive = true;

		RuntimeLog.v("onResume() mPendingDialogId:" + pendingDialogId);
		// A dialog deferred while paused is shown now; because isActive was just set,
		// showDialogIfActive2 shows it and resets the id to -1.
		if (pendingDialogId > 0) {
			showDialogIfActive2(pendingDialogId);
		}

	}

	@Override
	public void onRestart() {
		RuntimeLog.d("onRestart()");

		super.onRestart();

		// onRestart runs before onStart and onResume, so isActive is still false here; the dialog
		// id is stored as pending and shown by the following onResume.
		PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeAmazonPurchase2(AmazonPurchaseResponseCode.RESULT_ERROR));
		showDialogIfActive2(1206);

	}

	@Override
	public void onPause() {
		RuntimeLog.v("onPause()");
		super.onPause();
		isActive = false;
	}

	@Override
	public void onDestroy() {

		RuntimeLog.d("onDestroy()");

		super.onDestroy();

		/* Release the purchase manager. */
		if (null != paymentManager) {
			// The manager exists only once runPurchase2 has run, so an early finish in onCreate
			// skips this.
			paymentManager.stopDelivery();
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Returning true without calling super consumes every key event, Back included, so the
		// user cannot leave the waiting screen by key.
		return true;
	}

	@Override
	public String getPageName() {
		return "purchase/amazon";
	}

	@Override
	public void finishWithResult(int result) {
		super.finishWithResult(result);
	}

	@Override
	public void finishWithResultIntent(int result, Intent data) {
		super.finishWithResultIntent(result, data);
	}
	
	/** 购买执行 **/
	protected void runPurchase2() {
		RuntimeLog.d("runPurchase()");
		// The manager is a shared singleton, reset with the application context for each purchase.
		paymentManager = AmazonPurchaseManager.getInstance();
		paymentManager.reset(getApplicationContext());
		
		if (isChargeCoinOnly) {
			paymentManager.setBillingInProgress(true);
			
			// nextLong may be negative, so the id can read like "dummy-4821..." as well as
			// "dummy4821..."; it is passed to startPurchaseWithPaymentId with no server round
			// trip.
			Long dummyPaymentId = new SecureRandom().nextLong();
			RuntimeLog.d("runPurchase() dummyPaymentId:" + dummyPaymentId);
			String dummyPaymentIdStr = "dummy" + Long.toString(dummyPaymentId);
			
			startPurchaseWithPaymentId(dummyPaymentIdStr);
			handler.sendMessage(handler.obtainMessage(1, null));
		}
		else {
			/* Get a PaymentId. */
			new GetPaymentIdTask().executeEX();
		}
	}
	
	/* Extract data being passed by invoker. */
	protected boolean extractData2(final Intent intent) {
		// Returns false at the first missing required value; fields assigned before that point
		// stay set.
		boolean extractionResult = false;

		// accessToken and serviceId are required only for dismissable launches; an empty token or
		// a serviceId of -1 rejects the intent.
		if (isDismissable()) {
			setAccessToken(intent.getStringExtra("accessToken"));
			setServiceId(intent.getIntExtra("serviceId", -1));

			if ((null == getAccessToken()) || (0 == getAccessToken().length()) || (-1 == getServiceId())) {
				RuntimeLog.e("extractData() Some extracted data is empty.");
				return extractionResult;
			}
		}

		/* Get CoinID data. */
		final int coinId = intent.getIntExtra("coinId", -1);
		if (-1 != coinId) {
			this.coinId = coinId;
		} else {
			/* If any error occurred, discard the entire process. */
			return extractionResult;
		}

		// The extra key is read exactly as "isChaegeCoinOnly"; a sender using any other spelling
		// gets the default false, which then makes itemCode required.
		this.isChargeCoinOnly = intent.getBooleanExtra("isChaegeCoinOnly", false);
		if (!this.isChargeCoinOnly) {
			/* Get ItemCode data. */
			final String itemCode = intent.getStringExtra("itemCode");
			if ((null != itemCode) && (0 < itemCode.length())) {
				this.itemCode = itemCode;
			} else {
				/* If any error occurred, discard the entire process. */
				return extractionResult;
			}
		}

		/* Get SettlementType data. */
		final String settlementType = intent.getStringExtra("settlementType");
		if ((null != settlementType) && (0 < settlementType.length())) {
			this.settlementType = settlementType;
		} else {
			/* If any error occurred, discard the entire process. */
			return extractionResult;
		}

		setAppId(intent.getStringExtra("appId"));
		// appId is required for every launch, after coinId, itemCode and settlementType have been
		// checked.
		if ((null == getAppId()) || (0 == getAppId().length())) {
			RuntimeLog.e("Extracted app id is empty.");
			return extractionResult;
		}

		this.itemCoinQuantity = intent.getStringExtra("itemCoinQuantity");
		/* Get CoinQuantity data. */
		this.coinQuantity = intent.getStringExtra("coinQuantity");

		// itemCoinQuantity, coinQuantity and itemId are optional: the strings may be null and
		// itemId defaults to -1.
		this.itemId = intent.getIntExtra("itemId", -1);

		this.savedIntent = intent;

		RuntimeLog.d("extractData() mCoinId:" + this.coinId + " mSettlementType:" + this.settlementType
				+ " mItemCode:" + this.itemCode
				+ " mIsChargeCoinOnly:" + this.isChargeCoinOnly
				+ " mItemCoinQuantity:" + this.itemCoinQuantity
				+ " mCoinQuantity:" + this.coinQuantity
				+ " mItemId:" + this.itemId);

		extractionResult = true;

		return extractionResult;
	}

	/**
	 * Hands the context to the purchase manager.
	 */
	public static void initManager(final Context ctx) {
		// Any Throwable from the manager is swallowed, so callers never see a failure here.
		try {
			AmazonPurchaseManager.getInstance().setContext(ctx);
		} catch (final Throwable t) {
			// Ignored.
		}
	}

	/**
	 * pending purchase restore.
	 */
	public static void startRestoreInBackground(final Context ctx) {

		AmazonPurchaseActivity.restoreInBackground(ctx);
	}

	/**
	 * pending purchase restore.
	 */
	public static void restoreInBackground(final Context ctx) {

		// Each call starts a new thread; concurrent restores are serialized by the synchronized
		// restorePendingPurchase.
		new Thread() {
			@Override
			public void run() {
				restorePendingPurchase(ctx);
			}
		}.start();
	}

	/**
	 * pending purchase restore.
	 */
	public static synchronized void restorePendingPurchase(final Context ctx) {

		// The cache file is looked up in the app's private files directory; without it, or when
		// readCache returns null, nothing is charged.
		if (ctx.getFileStreamPath("AIA.bin").exists()) {
			final PendingPurchaseData result = AmazonPurchaseManager.readCache(ctx);
			if (null != result) {
				AmazonPurchaseManager.chargeCachedCoins(ctx, result, false);
			}
		}
	}

	private void showDialogIfActive2(int id) {
		RuntimeLog.v("showDialogIfActive() id:" + id + " mIsActive:" + isActive);

		// While paused only the id is stored, replacing any earlier pending one; onResume shows it
		// later.
		if (!isActive) {
			pendingDialogId = id;
		} else {
			showDialog(id);
			pendingDialogId = -1;
		}
	}
}
