/*
 * Runs an in-app coin or item purchase against Google Play billing through IabHelper, and a
 * recovery pass that completes purchases left unfinished. create or init starts billing setup,
 * then extractDataConsole or extractDataSocial fill the shared GgeePurchase from an Intent.
 * runPurchase5 runs PurchaseTasks server steps on a background thread and then launches the
 * purchase flow on the main thread. The purchase callback checks the developer payload and passes
 * the purchase to runConsume, which records it in encrypted preferences, consumes it and charges
 * coins. A static ConditionVariable orders setup, the purchase flow and handleActivityResult, and
 * a static ReentrantLock keeps consumption and recovery loops from overlapping.
 */
package com.norratro.purchase.googlev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import com.norratro.purchase.CoinChargeNotifier;
import com.norratro.utils.AesUtil;
import com.norratro.utils.android.PreferenceStore;

public final class InAppBillingV3 {

	/**
	 * The int cast keeps only the low 32 bits of the class-load time. The value serves as the id
	 * of the recovery notification, so the show and cancel calls in recovery refer to the same
	 * notification.
	 */
	private static final int startTimeMillis = (int) System.currentTimeMillis();
	
	/**
	 * コンストラクタ
	 */
	private InAppBillingV3() {
		BillingLogger.verboseIfVerboseEnabled("Constructor");
		// Opening the shared condition here lets the block() in this instance's init return at
		// once; init then closes it again until the setup callback reopens it.
		purchaseCondition.open();
	}
	
	/**
	 * Sets the Base64-encoded signature for signature verification.
	 * 
	 * 署名の検証用のBase64エンコードされた署名を設定します。
	 * 
	 * @param base64Signature - the Base64-encoded signature
	 */
	public static void setSignatureBase64(String base64Signature) throws RuntimeException,
			IllegalArgumentException {
		// Only delegates to SignatureVerifier; it throws whatever that call throws.
		SignatureVerifier.setSignatureBase64(base64Signature);
	}
	
	/**
	 * アプリケーションデータの取得
	 */
	GgeePurchase getGgeePurchase() {
		// These package-level accessors expose the per-instance state to same-package code, such
		// as the PurchaseTasks methods that receive this instance.
		BillingLogger.verbose("getGgeePurchase", mGgeePurchase);
		return mGgeePurchase;
	}
	/**
	 * アプリケーションデータの取得
	 */
	Context getContext() {
		BillingLogger.verbose("getContext", mContext);
		return mContext;
	}
	/**
	 * アプリケーションデータの取得
	 */
	PurchaseListener getListener() {
		BillingLogger.verbose("getListener", mListener);
		return mListener;
	}

	/**
	 * Setup finishes asynchronously: the caller learns the outcome only through
	 * listener.onBillingSetupFinished, and the extract methods return false until a successful
	 * setup has set mOnInitDone.
	 */
	public static InAppBillingV3 create(Context context, String appId, PurchaseListener listener)
			throws IllegalStateException {
		BillingLogger.verbose("InAppBillingV3 initialize");
		BillingLogger.verbose("initialize", context, appId, listener);
		InAppBillingV3 instance = new InAppBillingV3();
		instance.init(context, appId, listener, RecoveryListenerFactory.getNullRecoveryListener());
		return instance;
	}
	
	/**
	 * Runs once per new instance. The recovery path passes its own listener pair here, while
	 * create passes the null recovery listener.
	 */
	private void init(Context context, String appId, PurchaseListener listener,
			BalanceListener recoveryListener) throws IllegalStateException {
		BillingLogger.verbose("init", context, appId, listener, recoveryListener);
		// A null context or appId throws NullPointerException before the log file or any state is
		// touched.
		if ((context == null) || (appId == null)) {
			BillingLogger.verboseIfVerboseEnabled("NullPointerException");
			throw new NullPointerException();
		}
		BillingLogger.initLogFile(context);
		// mOnInitDone becomes true only in the success branch of the setup callback, so a second
		// init after a successful setup throws instead of creating another helper.
		if (mOnInitDone) {
			BillingLogger.verboseIfDebugEnabled("onInitDone : already set up");
			throw new IllegalStateException("already set up");
		}
		// Waits until the condition is open, then closes it. It stays closed until the setup
		// callback opens it on either success or failure, so queued purchase or recovery work
		// cannot start mid-setup.
		purchaseCondition.block();
		purchaseCondition.close();
		BillingLogger.verboseIfDebugEnabled("Starting init");
		// Resets only the extract and balance-update flags; mOnInitDone and mIsPurchasing are not
		// touched here.
		cleanFields();
		mHelper = new IabHelper(
						context, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxDLoYV1Pzbr5sQ+Q+QvDA00t/Mox0qveWKTt8iWpAfIJ32BdMorbNDD0NujJyTn97VzDQBX6aiAQV3IQ+HPTocKKoUWGMqjpK/VDWt4JIM/jkvKjwXeiFyxesw5UiXkzPBwoyYvyOUG8dH1IIBn7338dwG/Mh3Ba6KAqnE8GR8NShvFaAiqMxGwT9hiRQvAnkrS7I/FMifasfGa1WP4tyId9pgp2uX4UI2n4cDxRk4yaEh5Cs6fEdN0Tm9b8MWLRqJf5wErJ12ZTtVlOTkmv3gQNvRGbGa3xeiNHIgakhPu1YQNqQXs6JLds5p21F7Vu64A/yP2ksVo34gRgWv167QIDAQAB");
		mContext = context;
		mGgeePurchase = new GgeePurchase();
		mGgeePurchase.setAppId(appId);
		// A null listener is replaced by the null-object listener, so later mListener calls need
		// no null checks.
		if (listener != null) {
			BillingLogger.verboseIfVerboseEnabled("set inAppBillingV3Listener");
			mListener = listener;
		} else {
			BillingLogger.verboseIfVerboseEnabled("set inAppBillingV3<Null>Listener");
			mListener = PurchaseListenerFactory.getNullListener();
		}
		if (recoveryListener != null) {
			BillingLogger.verboseIfVerboseEnabled("set recoverListener");
			mRecoveryListener = recoveryListener;
		} else {
			BillingLogger.verboseIfVerboseEnabled("set InAppBillingV3NullRecoveryListener");
			mRecoveryListener = RecoveryListenerFactory.getNullRecoveryListener();
		}
		BillingLogger.verboseIfVerboseEnabled("Starting setup");
		// startSetup reports back through this callback. Either branch reopens the condition, so
		// anything waiting in block() goes on even when billing is unavailable.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			/**
			 * Google checks the availability of billing (Google Play測)
			 * Google Playのbillingの利用可能性を確認すること
			 */
			@Override
			public void onIabSetupFinished(BillingResult result) {
				BillingLogger.verbose("Setup finished.", result);
				if (result.isSuccess()) {
					BillingLogger.verboseIfDebugEnabled("Setup successful.:");
					// The flag is set before the listener runs, so a listener that calls
					// extractDataConsole from inside onBillingSetupFinished already passes the
					// state check.
					mOnInitDone = true;
					mListener.onBillingSetupFinished(InAppBillingV3ErrorCode.RESULT_OK);
					purchaseCondition.open();
				} else {
					BillingLogger.verboseIfVerboseEnabled("Setup not success");
					// REMOTE_EXCEPTION is reported as a service disconnect and passed through. Any
					// other failure code reaches the listener as RESULT_BILLING_UNAVAILABLE.
					if (result.getCode() == InAppBillingV3ErrorCode.REMOTE_EXCEPTION) {
						BillingLogger.warn("Problem service disconnected: ", result);
						BillingStateManager.reportServiceDisconnected();
						mListener.onBillingSetupFinished(InAppBillingV3ErrorCode.REMOTE_EXCEPTION);
					} else {
						BillingLogger.warn("Problem setting up in-app billing: ", result);
						BillingStateManager.reportError(result.getMessage());
						mListener.onBillingSetupFinished(InAppBillingV3ErrorCode.RESULT_BILLING_UNAVAILABLE);
					}
					purchaseCondition.open();
				}
			}
		});
	}

	/**
	 * Google Play測 で購入処理を中止する
	 */
	public void finish() {
		// Clears the init flag first, so extract calls return false afterwards, then disposes the
		// helper and drops it. A RuntimeException from dispose is logged and swallowed.
		BillingLogger.verboseIfVerboseEnabled("finish");
		try {
			mOnInitDone = false;
			if (mHelper != null) {
				BillingLogger.verboseIfVerboseEnabled("mHelper is null");
				mHelper.dispose();
			}
			mHelper = null;
		} catch (RuntimeException e) {
			BillingLogger.verbose("finish e");
		}
	}
	
	// **** ggee **** //
	private boolean mOnInitDone = false; // true:initialize has done.
											// // 初期化済みフラグ(初期化済み時はtrue)
	private boolean mOnExtractDone = false; // true:extraction has done.
											// // データ抽出済みフラグ(データ抽出済み時はtrue)
	private boolean mIsPurchasing = false; // 購入処理実行中フラグ(購入処理実行中はtrue)
	/**
	 * Set after any successful coin charge and cleared by cleanFields. The recovery runner
	 * refreshes the balance only when this is true and the purchase data is not social.
	 */
	private boolean mIsUpdateRecovery = false; // true: must update balance
												// // 残高更新が必要
	
	private static final ReentrantLock purchaseLock = new ReentrantLock();
	/**
	 * Shared by every instance. It is opened by the constructor, the setup callback,
	 * handleActivityResult and the end of a recovery run. It is closed right after block() in
	 * init, in the purchase thread and in the recovery thread, so only one of these stages gets
	 * through per opening.
	 */
	private static final ConditionVariable purchaseCondition = new ConditionVariable();
	/**
	 * One thread runs purchase preparation, consumption and recovery in submission order. While a
	 * task waits in purchaseCondition.block(), every task queued behind it waits too.
	 */
	private static final ExecutorService purchaseExecutor = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					return new Thread(runnable, "PurchaseThread"); 
				}
			});

	/**
	 * Called from init so a reused GgeePurchase-driven flow starts without stale extract or
	 * balance-update state.
	 */
	private void cleanFields() {
		BillingLogger.verboseIfVerboseEnabled("cleanFields");
		mIsUpdateRecovery = false;
		mOnExtractDone = false;
	}
	
	// **** Google Play **** //
	/**
	 * the Helper object
	 * Google Play測のコールバックを受けるHelperObject
	 */
	private IabHelper mHelper;

	// activity
	private Activity mAct;

	/**
	 * Google Playへ渡す情報の構築
	 * @param intent Activityからrequestされたデータ
	 * @return データ抽出成功/失敗
	 */
	public boolean extractDataConsole(Intent intent) {
		// Works only after a successful setup and while no purchase is running; otherwise returns
		// false without touching anything. Missing int extras default to -1 and missing booleans
		// to false. The key for the coin-only flag is read exactly as spelled.
		BillingLogger.verbose("extractDataConsole", intent);
		// initialize完了かつ未実行状態分岐
		if (mOnInitDone && !mIsPurchasing) { 
			mGgeePurchase.setAccessToken(intent.getStringExtra("accessToken"));
			String settlementType = intent.getStringExtra("settlementType");
			mGgeePurchase.setSettlementType(settlementType);
			mGgeePurchase.setCoinId(intent.getIntExtra("coinId", -1));
			mGgeePurchase.setChargeCoinOnly(intent.getBooleanExtra(
					"isChaegeCoinOnly", false));
			mGgeePurchase.setItemId(intent.getIntExtra("itemId", -1));
			mGgeePurchase.setSocialGame(false);
			mGgeePurchase
					.setItemCoinQuantity(intent.getStringExtra("itemCoinQuantity"));
			mGgeePurchase.setCoinQuantity(intent.getStringExtra("coinQuantity"));
			// An appId given to create takes precedence; the Intent's appId is used only when none
			// is set.
			if (mGgeePurchase.getAppId() == null) {
				BillingLogger.verboseIfVerboseEnabled("getAppId null");
				mGgeePurchase.setAppId(intent.getStringExtra("appId"));
			}

			if (mGgeePurchase.isChargeCoinOnly()) {
				BillingLogger.verboseIfVerboseEnabled("ChargeCoinOnly:true");
				// Coin-only purchases store the literal text "null" as item code, not a Java null.
				mGgeePurchase.setItemCode("null");
			} else {
				BillingLogger.verboseIfVerboseEnabled("ChargeCoinOnly:false");
				mGgeePurchase.setItemCode(intent.getStringExtra("itemCode"));
			}
			// coinId valid check
			if (mGgeePurchase.getCoinId() <= 0) {
				BillingLogger.verboseIfVerboseEnabled("invalid coinId");
				return false;
			}
			BillingLogger.verboseIfDebugEnabled("extractData() console "
					+ mGgeePurchase.toString());
			// This flag is the only thing runPurchase5 checks about extraction.
			mOnExtractDone = true;
			return true;
		} else {
			BillingLogger.verboseIfVerboseEnabled("is not state");
			return false;
		}
	}
	
	/**
	 * Social variant: it sets payment id and session key instead of item and quantity data. Item
	 * code and coin quantities keep whatever an earlier extract left in the shared GgeePurchase.
	 */
	public boolean extractDataSocial(Intent intent, String sessionKey) {
		BillingLogger.verbose("extractDataSocial", intent, sessionKey);
		if (mOnInitDone && !mIsPurchasing) {
			mGgeePurchase.setCoinId(intent.getIntExtra("coinId", -1));
			mGgeePurchase.setPaymentId(intent.getStringExtra("paymentId"));
			String settlementType = intent.getStringExtra("settlementType");
			mGgeePurchase.setSettlementType(settlementType);
			if (mGgeePurchase.getAppId() == null) {
				BillingLogger.verboseIfVerboseEnabled("getAppId is null");
				mGgeePurchase.setAppId(intent.getStringExtra("appId"));
			}
			// The access token becomes the literal text "null".
			mGgeePurchase.setAccessToken("null");
			mGgeePurchase.setSessionKey(sessionKey);
			mGgeePurchase.setSocialGame(true);
			// coinId valid check
			if (mGgeePurchase.getCoinId() <= 0) {
				BillingLogger.verboseIfVerboseEnabled("invalid coinId");
				return false;
			}
			BillingLogger.verboseIfDebugEnabled("extractData() social "
					+ mGgeePurchase.toString());
			mOnExtractDone = true;
			return true;
		} else {
			BillingLogger.verboseIfVerboseEnabled("is not state");
			return false;
		}
	}

	/**
	 * GooglePlayのIntentを呼び出す
	 * @param mainActivity
	 */
	public void runPurchase5(Activity mainActivity) throws IllegalArgumentException {
		// Checks run in this order: extraction done, else IllegalStateException; a non-null
		// activity, else NullPointerException; no purchase running, else IllegalStateException.
		// Only then is mIsPurchasing set and the activity stored for the later launch.
		BillingLogger.verbose("runPurchase()", mainActivity);
		if (!mOnExtractDone) {
			BillingLogger.verboseIfVerboseEnabled("is not init");
			throw new IllegalStateException();
		}
		if(mainActivity == null){
			BillingLogger.verboseIfVerboseEnabled("Activity is null");
			throw new NullPointerException();
		}
		if (mIsPurchasing) {
			throw new IllegalStateException();
		}
		mIsPurchasing = true;
		mAct = mainActivity;
		
		final InAppBillingV3 owner = this;
		// On the purchase thread the task waits for the condition, closes it, and runs the two
		// PurchaseTasks server steps in sequence. If either returns false the task ends without
		// launching the purchase flow.
		purchaseExecutor.execute(new Runnable() {
			@Override
			public void run() {
				purchaseCondition.block();
				purchaseCondition.close();
				boolean isAPIcheck2 = PurchaseTasks.runGetPaymentId(owner);
				if (!isAPIcheck2) {
					BillingLogger.verboseIfDebugEnabled("getPaymentID fail");
					return;
				}
				boolean isAPIcheck3 = PurchaseTasks.runGetInAppKey(owner);
				if (!isAPIcheck3) {
					BillingLogger.verboseIfVerboseEnabled("GetInAppKey fail");
					return;
				}
				// IntentSender
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						BillingLogger.verboseIfVerboseEnabled("run startIntentSenderForResult");
						startIntentSenderForResult();
					}
				});
			}
		});
	}
	
	/**
	 * Google Play購入処理起動
	 */
	private void startIntentSenderForResult(){
		// The payload is built from the current GgeePurchase and the product key from getCoinKey.
		// onStart fires before the flow launches with request code 93761. The result comes back
		// through handleActivityResult, which passes it to the same helper. A RuntimeException is
		// reported and shown as the generic error dialog.
		BillingLogger.verboseIfVerboseEnabled("startIntentSenderForResult");
		try {
			BillingLogger.verbose("startIntentSenderForResult");
			String payload = createDeveloperPayload();
			String key = mGgeePurchase.getCoinKey();
			mListener.onStart();
			mHelper.launchPurchaseFlow(mAct, key, "inapp", 93761,
					mPurchaseFinishedListener, payload);
		} catch (RuntimeException e) {
			BillingLogger.error("IntentSender:", e);
			BillingStateManager.reportUnexpectedError();
			mListener.showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
		}
	}
	
	/**
	 * Intent forward
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Chooses the reaction by result. Already owned gives DIALOG_ID_OTHER_ERROR, and a user
		// cancel calls onCancelPurchase without an error report. Billing unavailable gives the
		// communication dialog, and any other failure gives the all-finish dialog. A success still
		// has to pass the payload check before consumption starts.
		@Override
		public void onIabPurchaseFinished(BillingResult result, final PurchaseInfo purchase) {
			BillingLogger.verbose("Purchase finished: ", result, ", purchase: ",
					purchase);
			if (result.isFailure()) {
				if (result.getCode() == InAppBillingV3ErrorCode.RESULT_ITEM_ALREADY_OWNED) {
					// The item you can not purchase more.
					BillingStateManager.reportError(result.getMessage());
					BillingLogger.verboseIfVerboseEnabled("error dialog :DIALOG_ID_OTHER_ERROR");
					mListener.showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
				} else {
					BillingLogger.error("Error purchasing: ", result);
					BillingLogger.debug("Error:", result.getCode());
					if (result.getCode() == InAppBillingV3ErrorCode.RESULT_USER_CANCELED) {
						BillingLogger.verbose("cancel");
						BillingLogger.verboseIfDebugEnabled("call OnCancelPurchase");
						mListener.onCancelPurchase();
					}else {
						BillingLogger.verboseIfVerboseEnabled("purchase is Error");
						BillingStateManager.reportError(result.getMessage());
						if (result.getCode() == InAppBillingV3ErrorCode.RESULT_BILLING_UNAVAILABLE) {
							BillingLogger.verboseIfVerboseEnabled("error dialog :DIALOG_ID_COMMNICATION_ERROR");
							mListener
									.showDialog2(InAppBillingV3DialogCode.DIALOG_ID_COMMNICATION_ERROR);
						} else {
							BillingLogger.verboseIfVerboseEnabled("error dialog :DIALOG_ID_OTHER_ERROR_ALL_FINISH");
							mListener
									.showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
						}
					}
				}
			} else if (!verifyDeveloperPayload(purchase)) {
				BillingLogger.error("Error purchasing. Authenticity verification failed.");
				BillingStateManager.reportError(result.getMessage());
				mListener
						.showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
			} else {
				BillingLogger.verbose("Purchase successful.");
				// Consumption is queued on the purchase thread and does not run on this callback's
				// thread.
				consumeAsync(purchase);
			}
		}
	};
	
	/**
	 * Google Playの非同期呼び出しをawaitします
	 */
	private void consumeAsync(final PurchaseInfo purchase) {
		// Runs on the purchase thread under purchaseLock, so it cannot interleave with the
		// recovery loops. The coin-only and social flags are read from mGgeePurchase when the task
		// runs, not when it is queued.
		BillingLogger.verbose("consumeAsync", purchase);
		purchaseExecutor.execute(new Runnable() {
			@Override
			public void run() {
				BillingLogger.verboseIfVerboseEnabled("Starting consumption.");
				BillingLogger.verboseIfVerboseEnabled("asyncConsume lock");
				purchaseLock.lock();
				try{
					runConsume(purchase, mGgeePurchase.isChargeCoinOnly(), mGgeePurchase.isSocialGame(), false);
				} catch (RuntimeException e) {
					BillingLogger.error("consume");
					BillingStateManager.reportUnexpectedError();
					mListener.showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
				} finally{
					purchaseLock.unlock();
					BillingLogger.verboseIfVerboseEnabled("asyncConsume unlock");
				}
			};
		});
	}
	
	/**
	 * generate developer payload 
	 * payload作成
	 * @return <String> developerPayload
	 */
	private String createDeveloperPayload() {
		BillingLogger.verboseIfVerboseEnabled("createDeveloperPayload");
		// Passes true, the same flag recovery uses to parse stored payloads; the V1 recovery path
		// parses with false.
		return new DeveloperPayload(mGgeePurchase, true).getPayload();
	}

	/**
	 * verify developer payload
	 * payload検証
	 * @return <boolean> true：ok false：ng
	 */
	private boolean verifyDeveloperPayload(PurchaseInfo purchase) {
		BillingLogger.verbose("verifyDeveloperPayload", purchase);
		String payload = purchase.getDeveloperPayload();
		BillingLogger.verbose("payload:", payload);
		String cmpPayload = createDeveloperPayload();
		// String.equals returns false for a null payload, so a purchase without a payload fails
		// verification.
		if (cmpPayload.equals(payload)) {
			BillingLogger.verboseIfVerboseEnabled("verifyDeveloperPayload : true");
			return true;
		}
		BillingLogger.debug("verifyDeveloperPayload : false");
		return false;
	}
	
	/**
	 * 戻り値をそのまま返します
	 */
	public synchronized boolean handleActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Synchronized on the instance. After the helper has handled the result the condition is
		// reopened, whatever the result, which releases the next waiting stage.
		BillingLogger.verbose("handleActivityResult", requestCode, resultCode, data);
			boolean result = mHelper.handleActivityResult(requestCode, resultCode,
					data);
			purchaseCondition.open();
			return result;
	}
	
	/**
	 * Registers the purchase, consumes it and charges the coins.
	 */
	private boolean runConsume(PurchaseInfo purchase,
			boolean isChargeCoinOnly, boolean isSocialGame, boolean isRecovery) {
		// Steps in order: register the purchase with the server, save a local record, consume,
		// then charge. A non-zero registration result shows the communication dialog and returns
		// false before anything is saved or consumed. The record is saved before consuming, so a
		// consumed but uncharged purchase stays in storage for recoveryGGEEWebApi.
		BillingLogger.verbose("run consume", purchase, isChargeCoinOnly, isSocialGame, isRecovery);
		int registResult = PurchaseTasks.runRegistPurchaseInfo(this, purchase);
		if (registResult != 0) {
			BillingLogger.verboseIfVerboseEnabled("");
			mListener.showDialog2(InAppBillingV3DialogCode.DIALOG_ID_COMMNICATION_ERROR);
			return false;
		}
		InAppBillingV3ErrorCode errCode = InAppBillingV3ErrorCode.RESULT_OK;
		savePurchase(purchase);
		BillingResult consumeResultDetail = new BillingResult(
				InAppBillingV3Request.CONSUME_PURCHASE,
				InAppBillingV3ErrorCode.RESULT_OK, "");
		try {
			BillingLogger.verboseIfVerboseEnabled("call consume");
			mHelper.consume(purchase);
			// Overwrites the record keyed by orderId with RESULT_OK, which recoveryGGEEWebApi
			// later passes to runGgeeChargeCoin as the consume result.
			updatePurchase(purchase, InAppBillingV3ErrorCode.RESULT_OK);
		} catch (InAppBillingV3Exception e) {
			BillingLogger.debug("consume Error", e);
			consumeResultDetail = e.getErrorInfo();
			errCode = consumeResultDetail.getCode();

			// Recovery runs do not report consume errors here.
			if (!isRecovery) {
				BillingLogger.verboseIfVerboseEnabled("consume/recovery");
				BillingStateManager.reportError(consumeResultDetail.getMessage());
			}
			deletePurchase(purchase);
		}
		// errCode stays RESULT_OK unless consume threw, and that value decides which branch
		// runGgeeChargeCoin takes.
		return runGgeeChargeCoin(purchase, errCode, consumeResultDetail,
				isChargeCoinOnly, isSocialGame, isRecovery);
	}
	
	/**
	 * Charges the coins when consumption succeeded, otherwise reports the consume error.
	 */
	private boolean runGgeeChargeCoin(PurchaseInfo purchase,
			InAppBillingV3ErrorCode errCode,
			BillingResult consumeResultDetail, boolean isChargeCoinOnly,
			boolean isSocialGame, boolean isRecovery) {
		// When consumption succeeded, one completion call is chosen: social, then coin-only, then
		// item purchase. Recovery from stored records always passes isChargeCoinOnly true, so a
		// non-social stored purchase goes to runPurchaseCoinComplete. The payment id stays empty
		// for social purchases.
		BillingLogger.verbose("runGgeeChargeCoin", purchase, errCode, consumeResultDetail, isChargeCoinOnly, isSocialGame, isRecovery);
		// consume success?
		if (errCode.isSuccess()) {
			String paymentId = "";
			int purchaseResult;
			if (isSocialGame) {
				BillingLogger.verboseIfVerboseEnabled("social game");
				purchaseResult = PurchaseTasks.runV3CoinComplete(this, purchase);
			} else if (isChargeCoinOnly) {
				BillingLogger.verboseIfVerboseEnabled("chargeCoinOnly");
				purchaseResult = PurchaseTasks.runPurchaseCoinComplete(this,
						purchase, isRecovery);
				paymentId = mGgeePurchase.getPaymentId();
			} else {
				BillingLogger.verboseIfVerboseEnabled("item coin purchase");
				purchaseResult = PurchaseTasks.runItemCoinPurchaseComplete(
						this, purchase, isRecovery);
				paymentId = mGgeePurchase.getPaymentId();
			}
			// A zero result means the charge went through. Deleting the record then stops recovery
			// from charging it again, and the balance is fetched only for item purchases. A
			// non-zero result keeps the record and shows the connection dialog.
			if (purchaseResult == 0) {
				BillingLogger.verboseIfVerboseEnabled("coin charge success");
				deletePurchase(purchase);
				String balance = "";
				if (!isChargeCoinOnly && !isSocialGame) {
					BillingLogger.verboseIfVerboseEnabled("update balance");
					balance = PurchaseTasks.runUpdateBalance(this);
				}
				mIsUpdateRecovery = true;
				CoinChargeNotifier.showChargeSuccessNotificationWithId(
						mContext, (int) purchase.getPurchaseTime());
				BillingLogger.verboseIfDebugEnabled("call onFinishPurchase");
				mListener.onResult(balance, paymentId);
				return true;
			}
			BillingLogger.verboseIfVerboseEnabled("coin charge fail");
			mListener.showDialog2(InAppBillingV3DialogCode.DIALOG_ID_CONNECTION_ERROR);
		} else {
			BillingLogger.verboseIfVerboseEnabled("consume error");
			// The local record is removed only when the server accepts the consume-error report
			// with 0.
			if (PurchaseTasks.runConsumePurchaseError(this, purchase, errCode) == 0) {
				BillingLogger.verboseIfVerboseEnabled("consume error success");
				deletePurchase(purchase);
			}
			// A null detail, as passed from recoveryGGEEWebApi, and recovery runs both skip the
			// error report.
			if (!isRecovery && consumeResultDetail != null) {
				BillingLogger.verboseIfVerboseEnabled("consume error fail");
				BillingStateManager.reportError(consumeResultDetail.getMessage());
			}
			mListener
					.showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
		}
		return false;
	}
	
	/**
	 * リカバリー処理
	 */
	public static void startRecoveryAsync(Context context, String appId, BalanceListener recoveryListener){
		// Static entry point: the work is queued on the shared purchase executor, so it waits
		// behind any purchase task already queued.
		BillingLogger.verbose("startRecoveryAsync",context, appId, recoveryListener);
		purchaseExecutor.execute(new Runnable() {
				@Override
				public void run() {
					startRecovery(context, appId, recoveryListener);
				}
			});
	};

	/**
	 * リカバリー処理を非同期呼び出しを行う
	 */
	private static synchronized void startRecovery(Context context, String appId, BalanceListener recoveryListener) {
		// Synchronized on the class. The new instance's purchase listener is a
		// RecoveryBillingListener bound to itself, so a successful setup starts the recovery run.
		// The caller's BalanceListener is kept for the final balance update, and any exception is
		// logged and swallowed.
		BillingLogger.verbose("startRecovery:",context, appId, recoveryListener);
		try {
			InAppBillingV3 instance = new InAppBillingV3();
			instance.init(context, appId, instance.new RecoveryBillingListener(instance), recoveryListener);
	
		} catch (Exception e) {
			BillingLogger.error("Recovery:" + e.toString(), e);
		}
	}
	
	/**
	 * リカバリー処理本体
	 */
	private synchronized void recoveryGetPurchase() {
		// Asks the helper for the purchases the store still holds. A query exception or a null
		// inventory ends the method, before any notification or lock.
		BillingLogger.verboseIfVerboseEnabled("recoveryGetPurchase");
		Inventory inventory;
		try {
			BillingLogger.verboseIfVerboseEnabled("start get Purchases");
			inventory = mHelper.queryInventory();
		} catch (InAppBillingV3Exception e) {
			BillingLogger.error("getPurchase Error :" + e);
			return;
		}
		if(inventory == null){
			BillingLogger.verboseIfDebugEnabled("recoveryGetPurchase :inv null");
			return;
		}
		List<PurchaseInfo> purchases = inventory.getAllPurchases();
		// The recovery notification is shown only when at least one purchase is found; the
		// runner's finally block cancels it with the same id.
		if(!purchases.isEmpty()){
			BillingLogger.verboseIfVerboseEnabled("purchases not empty");
			CoinChargeNotifier.showRecoveryNotification(mContext, startTimeMillis, System.currentTimeMillis());
		}
		BillingLogger.verboseIfVerboseEnabled("recoveryGetPurchase try lock");
		// Held for the whole loop so a regular consumption cannot run between recovered purchases.
		purchaseLock.lock();
		try{
			for (PurchaseInfo purchase : purchases) {
				BillingLogger.verboseIfVerboseEnabled("loop Consume Recovery ");
				DeveloperPayload payload = null;
				try {
					payload = new DeveloperPayload(
							purchase.getDeveloperPayload(), true);
				} catch (NullPointerException e) {
					BillingLogger.verboseIfVerboseEnabled("NullPointerException");
					recoveryGoogleV1Purchase(purchase);
					continue;
				}
				mGgeePurchase.setAccessToken(payload.getAccessToken());
				mGgeePurchase.setCoinIdFromKey(purchase.getProductId());
				mGgeePurchase.setSocialGame(payload.isSocialGame());
				mGgeePurchase.setSettlementType(payload.getSettlementType());
				// Recovery consumes every parsed purchase as coin-only, with isRecovery true.
				runConsume(purchase, true, mGgeePurchase.isSocialGame(), true);
			}
		}finally{
			purchaseLock.unlock();
			BillingLogger.verboseIfVerboseEnabled("recoveryGetPurchase unlock");
		}
	}
	
	/**
	 * リカバリー処理本体
	 */
	private synchronized void recoveryGGEEWebApi() {
		// Replays locally stored records under purchaseLock. Each record's saved consume result
		// decides the branch, so RESULT_OK records are charged and others are reported as consume
		// errors. A null detail keeps recovery from reporting an error.
		BillingLogger.verboseIfVerboseEnabled("recoveryGGEEWebApi");
		BillingLogger.verboseIfVerboseEnabled("recoveryGGEEWebApi try lock");
		purchaseLock.lock();
		try{
			List<PurchaseInfo> purchases = loadPurchase();
			if (purchases == null) {
				BillingLogger.verboseIfDebugEnabled("Purchases == null");
				return;
			}
			if (!purchases.isEmpty()) {
				BillingLogger.verboseIfVerboseEnabled("purchase Empty");
				CoinChargeNotifier.showRecoveryNotification(mContext, startTimeMillis, System.currentTimeMillis());
			}
			for (PurchaseInfo purchase : purchases) {
				BillingLogger.verbose("purchase:" + purchase.toString());
				DeveloperPayload payload = null;
				try {
					payload = new DeveloperPayload(
							purchase.getDeveloperPayload(), true);
				} catch (NullPointerException e) {
					recoveryGoogleV1GGeeWebApi(purchase);
					continue;
				}
				mGgeePurchase.setAccessToken(payload.getAccessToken());
				mGgeePurchase.setCoinIdFromKey(purchase.getProductId());
				mGgeePurchase.setSocialGame(payload.isSocialGame());
				mGgeePurchase.setSettlementType(payload.getSettlementType());
				// Each iteration first overwrites the shared GgeePurchase fields, because the
				// PurchaseTasks calls take this instance and not the payload.
				runGgeeChargeCoin(purchase, purchase.getConsumeResult(), null,
						true, payload.isSocialGame(), true);
			}
		} finally {
			purchaseLock.unlock();
			BillingLogger.verboseIfVerboseEnabled("recoveryGGEEWebApi unlock");
		}
	}

	/**
	 * Google payload V1 データ抽出、設定(リカバリー処理用)
	 */
	private DeveloperPayload recoveryGoogleV1GetPayload(PurchaseInfo purchase) {
		// Parses with the false flag and also copies item code and payment id, which the two V1
		// completion calls rely on through mGgeePurchase.
		BillingLogger.verbose("recoveryGoogleV1GetPayload", purchase);
		DeveloperPayload payload = new DeveloperPayload(
				purchase.getDeveloperPayload(), false); // google apiV1固定
		mGgeePurchase.setAccessToken(payload.getAccessToken());
		mGgeePurchase.setCoinIdFromKey(purchase.getProductId());
		mGgeePurchase.setSocialGame(payload.isSocialGame());
		mGgeePurchase.setSettlementType(payload.getSettlementType());
		mGgeePurchase.setItemCode(payload.getItemCode());
		mGgeePurchase.setPaymentId(payload.getPaymentId());
		BillingLogger.verboseIfVerboseEnabled("payload:" + payload.toString());
		return payload;
	}

	/**
	 * Google タイプV1の記録があるPurchaseInfoをリカバリー
	 * @param purchase リカバリー対象PurchaseInfo
	 */
	private void recoveryGoogleV1GGeeWebApi(PurchaseInfo purchase) {
		// Stored V1 records were already consumed, so they go straight to charging.
		BillingLogger.verbose("start: recoveryGoogleV1GGeeWebApi", purchase);
		recoveryGoogleV1GetPayload(purchase);
		recoveryGoogleV1ChargeCoin(purchase);
	}
	
	/**
	 * リカバリー時のデータを基にコインチャージ処理
	 * @param purchase
	 */
	private void recoveryGoogleV1ChargeCoin(PurchaseInfo purchase) {
		// Social purchases go to runCoinPurchaseComplete and others to
		// runPurchaseItemCoinComplete. A non-zero result leaves the record for the next recovery
		// and shows no dialog.
		BillingLogger.verbose("recoveryGoogleV1ChargeCoin", purchase);
		int purchaseResult;
		if (mGgeePurchase.isSocialGame()) {
			BillingLogger.verboseIfVerboseEnabled("runCoinPurchaseComplete");
			purchaseResult = PurchaseTasks.runCoinPurchaseComplete(this, purchase);
		} else {
			BillingLogger.verboseIfVerboseEnabled("runPurchaseItemCoinPurchaseComplete");
			purchaseResult = PurchaseTasks
					.runPurchaseItemCoinComplete(this, purchase);
		}
		if (purchaseResult == 0) {
			BillingLogger.verboseIfVerboseEnabled("V1 CoinCharge success");
			deletePurchase(purchase);
			mIsUpdateRecovery = true;
			CoinChargeNotifier.showChargeSuccessNotificationWithId(mContext,
					(int) purchase.getPurchaseTime());
		}
	}
	
	/**
	 * PurchaseInfoを1件リカバリーする
	 * @param purchase リカバリー対処PurchaseInfo
	 */
	private void recoveryGoogleV1Purchase(PurchaseInfo purchase) {
		// Follows runConsume's save, consume, then mark-OK order, but without server registration
		// or consume-error reporting. A consume failure deletes the record and stops before
		// charging.
		BillingLogger.verbose("start: recoveryGoogleV1Purchase", purchase);
		recoveryGoogleV1GetPayload(purchase);
		savePurchase(purchase);
		try {
			BillingLogger.verboseIfVerboseEnabled("call consume");
			mHelper.consume(purchase);
			updatePurchase(purchase, InAppBillingV3ErrorCode.RESULT_OK);
		} catch (InAppBillingV3Exception e) {
			BillingLogger.debug("consume Error", e);
			deletePurchase(purchase);
			return;
		}
		recoveryGoogleV1ChargeCoin(purchase);
	}

	/**
	 * 指定された長さのランダムな大文字小文字の英数字の文字列を生成して返す
	 *
	 * @param len 生成する文字列の長さ
	 * @return 生成されたランダムな文字列
	 */
	private static String getRandomString(int len) {
		// A new Random is made on every call. Each character is picked uniformly from the 62 in
		// the alphabet, and len 0 returns an empty string.
		BillingLogger.verbose("getRandomString", len);
		Random rand = new Random();
		String chr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuffer str = new StringBuffer();
		int idx = 0;
		for (int i = 0; i < len; i++) {
			idx = rand.nextInt(chr.length());
			str.append(chr.charAt(idx));
		}
		return str.toString();
	}
	
	/**
	 * A null purchase is a no-op. Otherwise the stored map is loaded, or started empty, and the
	 * entry for orderId is replaced. The original JSON is kept AES-encrypted and Base64 no-wrap
	 * encoded next to type, signature and the consume code under "consumme", a key loadPurchase
	 * reads as spelled.
	 */
	private void updatePurchase(PurchaseInfo purchase,
			InAppBillingV3ErrorCode errorCode) {
		BillingLogger.verbose("updatePurchase", purchase, errorCode);
		if (purchase != null) {
			JSONObject json = loadJson();
			if (json == null) {
				json = new JSONObject();
			}
			JSONObject nawJson = new JSONObject();
			String origin = Base64.encodeToString(AesUtil.encryptAes(purchase.getOriginalJson().getBytes(),
					"YSWNUaBNW27wIBEaKIgqYDIyd6Z6YftY".getBytes()), Base64.NO_WRAP);
			try {
				nawJson.put("type", purchase.getType());
				nawJson.put("origin", origin);
				nawJson.put("signature", purchase.getSignature());
				nawJson.put("consumme", errorCode.getErrorCode());
				String random1 = "h2K84PKwuE9fM"; // dummy parameter
				// The value is built from two fixed pieces and two 5-character random pieces,
				// 4+5+9+5 = 23 characters.
				String random2 = "86sV" + getRandomString(5) + "I5ronsYGc"
						+ getRandomString(5);
				nawJson.put(random1, random2);
				json.put(purchase.getOrderId(), nawJson);
				BillingLogger.verboseIfVerboseEnabled("JSON:" + nawJson.toString());
			} catch (JSONException e) {
				BillingLogger.error("JSON Create Error:", e);
			}
			// The map is saved even after a JSONException. Because the orderId entry is added
			// last, a failure before that leaves the earlier content unchanged.
			saveJson(json);
		}
	}
	
	/**
	 * PurchaseInfoを保存する
	 */
	private void savePurchase(PurchaseInfo purchase) {
		// Stores the record with the consume result the PurchaseInfo carries now; runConsume
		// overwrites it with RESULT_OK after a successful consume.
		BillingLogger.verbose("savePurchase", purchase);
		updatePurchase(purchase, purchase.getConsumeResult());
	}

	/**
	 * 指定されたPurchaseInfoを削除
	 * 
	 * @param purchase 削除対象purchase
	 */
	private void deletePurchase(PurchaseInfo purchase) {
		// A null purchase or no stored map changes nothing. Removing an orderId that is not
		// present leaves the map as it was, and it is still saved.
		BillingLogger.verbose("deletePurchase", purchase);
		if (purchase == null) {
			BillingLogger.verboseIfVerboseEnabled("is null");
			return;
		}
		JSONObject json = loadJson();
		if (json == null) {
			BillingLogger.verboseIfVerboseEnabled("load null");
			return;
		}
		BillingLogger.verboseIfVerboseEnabled("json.remove");
		json.remove(purchase.getOrderId());
		saveJson(json);
	}

	/**
	 * Reads the map from an encrypted preference under a fixed name and key pair. Content that
	 * fails to parse yields null, so callers treat it like empty storage.
	 */
	private JSONObject loadJson() {
		BillingLogger.verboseIfVerboseEnabled("loadJson");
		String json = "";
		json = PreferenceStore.getEncryptedString(mContext,
				"VFvJhSPm20lRI","V7f81xO9kmFHQXxuowi3ujlsadf43fjB", "iBfYdbxDstm7FVmmUgL4EU");
		if (json == "") {
			BillingLogger.verboseIfDebugEnabled("list is Null");
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			// nop
		}
		return jsonObject;
	}

	/**
	 * A null map is written as an empty string.
	 */
	private void saveJson(JSONObject json) {
		BillingLogger.verbose("saveJson", json);
		if (json == null) {
			BillingLogger.verboseIfVerboseEnabled("is null");
			PreferenceStore.putEncryptedString(mContext, "VFvJhSPm20lRI", "", "V7f81xO9kmFHQXxuowi3ujlsadf43fjB", "iBfYdbxDstm7FVmmUgL4EU");
		} else {
			PreferenceStore.putEncryptedString(mContext,
					"VFvJhSPm20lRI", json.toString(),"V7f81xO9kmFHQXxuowi3ujlsadf43fjB", "iBfYdbxDstm7FVmmUgL4EU");
		}
	}
	
	/**
	 * jsonから過去の購入履歴を読み込み
	 */
	private List<PurchaseInfo> loadPurchase() {
		// Always returns a list, empty when nothing is stored. Each entry is Base64-decoded,
		// decrypted and read as UTF-8 to rebuild the PurchaseInfo and its consume code. An entry
		// that fails to parse is logged and skipped but stays in storage. The order follows
		// JSONObject.keys().
		BillingLogger.verboseIfVerboseEnabled("loadPurchase");
		List<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
		JSONObject json = loadJson();
		if (json == null) {
			BillingLogger.verboseIfDebugEnabled("loadJson : null");
			return purchases;
		}
		Iterator<String> orderIds = json.keys();
		while (orderIds.hasNext()) {
			BillingLogger.verboseIfVerboseEnabled("json has next");
			String orderId = orderIds.next();
			try {
				JSONObject nawJson = json.getJSONObject(orderId);
				BillingLogger.verboseIfVerboseEnabled("json:" + nawJson.toString());
				byte[] encrypted = Base64.decode(nawJson.getString("origin"),
						Base64.NO_WRAP);
				byte[] decrypted = AesUtil.decryptAes(encrypted,
						"YSWNUaBNW27wIBEaKIgqYDIyd6Z6YftY".getBytes());
				String originalJson = new String(decrypted, "UTF-8");
				PurchaseInfo purchase = new PurchaseInfo(
						nawJson.getString("type"), originalJson,
						nawJson.getString("signature"));
				purchase.setConsumeResult(InAppBillingV3ErrorCode.fromErrorCode(nawJson
						.getInt("consumme")));
				purchases.add(purchase);
			} catch (JSONException e) {
				BillingLogger.error("LOAD JSON ERROR:" + e);
			} catch (UnsupportedEncodingException e) {
				BillingLogger.error("LOAD JSON ERROR:" + e);
			}
		}
		return purchases;
	}

	@Override
	public String toString() {
		// Includes the context, listeners and helper but not mIsPurchasing.
		return "InAppBillingV3 [mHelper=" + mHelper + ", onInitDone="
				+ mOnInitDone + ", onExtractDone=" + mOnExtractDone
				+ ", mContext=" + mContext + ", mGgeePurchase=" + mGgeePurchase
				+ ", mListener=" + mListener + ", mRecoveryListener="
				+ mRecoveryListener + ", isUpdateRecovery=" + mIsUpdateRecovery
				+ ", mAct=" + mAct + ", mPurchaseFinishedListener="
				+ mPurchaseFinishedListener + "]";
	}

	// ggee
	private GgeePurchase mGgeePurchase;
	/**
	 * Never null after init, because a null listener is replaced by the null-object one.
	 */
	private PurchaseListener mListener;
	/**
	 * Used only by the recovery runner, which passes it to PurchaseTasks.recoveryUpdateBalance.
	 */
	private BalanceListener mRecoveryListener;

	private Context mContext;

	/**
	 * Inner class, so its bare mGgeePurchase and mContext refer to the enclosing instance, which
	 * startRecovery makes the same object as owner.
	 */
	private class RecoveryBillingListener implements PurchaseListener {
		
		private InAppBillingV3 owner;
		
		/** リカバリー用コンストラクタ */
		public RecoveryBillingListener(InAppBillingV3 owner){
			BillingLogger.verbose("RecoveryInAppBillingV3Listener:constructor", owner);
			this.owner = owner;
		}

		@Override
		public void onBillingSetupFinished(InAppBillingV3ErrorCode result) {
			BillingLogger.verbose("OnFinishCheckBillingSupport", result);
			if (result.isSuccess()) {
				BillingLogger.verboseIfVerboseEnabled("success");
				// burlデータセット
				mGgeePurchase.setSessionKey(CoinChargeNotifier
						.buildChargeUrl(mContext));
				BillingLogger.verboseIfVerboseEnabled("OnFinishCheckBillingSupport: OK");

				purchaseExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							purchaseCondition.block();
							purchaseCondition.close();
							// Stored records are replayed before the store is queried.
							owner.recoveryGGEEWebApi();
							owner.recoveryGetPurchase();
							// update balance
							if (!owner.mGgeePurchase.isSocialGame()
									&& owner.mIsUpdateRecovery) {
								PurchaseTasks.recoveryUpdateBalance(
										owner,
										owner.mRecoveryListener);

							}
						} catch (RuntimeException e) {
							BillingLogger.verboseIfVerboseEnabled("RuntimeException");
						} finally {
							BillingLogger.verboseIfVerboseEnabled("cancel Notification");
							CoinChargeNotifier
									.cancelRecoveryNotification(owner.mContext,startTimeMillis);
							// Reopening lets the next queued purchase or init go on; finish then
							// disposes this recovery instance's helper.
							purchaseCondition.open();
							owner.finish();
						}
					}
				});
			} else {
				BillingLogger.verboseIfVerboseEnabled("OnFinishCheckBillingSupport: " + result.toString());
				try {
					owner.finish();
				} catch (IllegalStateException e) {
					BillingLogger.verboseIfVerboseEnabled("IllegalStateException");
				}
			}
		}
		
			
		/**
		 * The recovery run has no UI, so these purchase callbacks only log or do nothing.
		 */
		@Override
		public void showDialog2(InAppBillingV3DialogCode dialogId) {
			BillingLogger.verbose("showDialogWithError", dialogId);
		}
		@Override
		public void onCancelPurchase() {
			BillingLogger.verboseIfVerboseEnabled("OnCancelPurchase");
		}
		@Override
		public void onStart() {
			// not used
		}
		@Override
		public void onResult(String coinBalance, String paymentId) {
			BillingLogger.verbose("onFinishPurchase", coinBalance, paymentId);
		}
	};
}
