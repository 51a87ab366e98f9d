/*
 * Runs in-app purchases through Amazon's PurchasingService using a single listener instance, which
 * must be initialized before the other calls work. A purchase goes in three steps: extractData5 or
 * extractSocialData fills a GgeePurchase from an Intent, runPurchase4 fetches a payment id on a
 * background thread and then starts the purchase on the main thread, and the outcome comes back
 * through the listener callbacks. A successful purchase is charged on the same background thread
 * through PurchaseFlow in chargeCoin, which marks the receipt fulfilled and reports to tracking.
 * Recovery uses the same thread: it asks for purchase updates and charges every receipt that is
 * not canceled. The static request id, recovery settings and listener are shared by all of these
 * paths.
 */
package com.norratro.purchase.amazonv2;

import static com.norratro.purchase.googlev3.BillingLogger.verbose;
import static com.norratro.purchase.googlev3.BillingLogger.verboseIfDebugEnabled;
import static com.norratro.purchase.googlev3.BillingLogger.verboseIfVerboseEnabled;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.norratro.purchase.CoinChargeNotifier;
import com.norratro.purchase.ItemInfoActivity;
import com.norratro.purchase.googlev3.BillingLogger;
import com.norratro.service.ServiceManager;
import com.norratro.utils.service.TrackingUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

final public class AmazonPurchaseManager implements PurchasingListener {

	/**
	 * Set from the first non-null context passed to createInstance and never replaced after that;
	 * used for the charge-success notification.
	 */
	private static Context appContext = null;

	/**
	 * Id of the most recent request sent to PurchasingService, whether for user data, a purchase
	 * or purchase updates; each new request overwrites it.
	 */
	private static RequestId sRequestId;

	/**
	 * These four recovery values are written together by startRecovery and read when purchase
	 * updates arrive, so they always describe the latest recovery call.
	 */
	private static BalanceCallback recoveryListener;
	private static String recoveryAccessToken;
	private static String recoveryAppId;
	private static final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Opened once the listener is registered.
	 */
	private static final ConditionVariable ready = new ConditionVariable();

	/**
	 * A single named worker thread runs the payment-id lookup, coin charging and recovery tasks
	 * one after another in the order they are submitted.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			return new Thread(r, "AmazonPurchaseThread");
		}
	});
	
	/**
	 * Set only at the end of createInstance; until then getInstance() and getGgeePurchase throw
	 * IllegalStateException.
	 */
	private static boolean initialized = false;
	
	private static final AmazonPurchaseManager INSTANCE = new AmazonPurchaseManager();
	
	/**
	 * When true, recovered receipts are charged as social-game purchases, and the recovery access
	 * token is used as the session key.
	 */
	private static boolean recoveryChargeCoinOnly = false;
	
	/**
	 * Filled by a successful user-data response, or by the first successful purchase response if
	 * it is still empty at that point.
	 */
	private String amazonUserId;
	
	/**
	 * purchaseExtracted is required by runPurchase4; purchaseInProgress blocks any new extraction
	 * or purchase until a response branch or reset clears it.
	 */
	private boolean purchaseExtracted = false;
	private boolean purchaseInProgress = false;

	private GgeePurchase ggeePurchase = null;
	/**
	 * Static, so a listener passed to runPurchase4 stays in use for later callbacks until another
	 * non-null listener replaces it.
	 */
	private static PurchaseListener purchaseListener = null; 



	private AmazonPurchaseManager() {

	}

	@SuppressWarnings("static-access")
	public Context getContext() {
		verbose("getContext", appContext);
		return appContext;
	}
	
	/**
	 * Returns null if nothing has been extracted yet or after reset.
	 */
	public GgeePurchase getGgeePurchase() {
		verboseIfVerboseEnabled("getGgeePurchase");
		if (!initialized) {
			throw new IllegalStateException();
		}
		return ggeePurchase;
	}	

	public PurchaseListener getListener() {
		verboseIfVerboseEnabled("getListener");
		if (!initialized) {
			// A no-op listener is returned before initialization, so callers never receive null
			// from this method.
			return NullPurchaseListener.getInstance();
		}
		return purchaseListener;
	}	
	

	public static AmazonPurchaseManager initialize(final Context context) {
		verboseIfVerboseEnabled("initialize");
		return createInstance(context);
	}

	// Used for all API, exclude initialize
	
	public static AmazonPurchaseManager getInstance() {
		verboseIfVerboseEnabled("getInstance");
		if (!initialized) {
			throw new IllegalStateException();
		}
		return INSTANCE;
	}
	
	public static AmazonPurchaseManager getInstance(final Context context) {
		verbose("getInstance", context);
		// The instance is created on first use; later calls ignore the context.
		return (!initialized) ? createInstance(context) : INSTANCE;
	}	

	/**
	 * Registers the singleton as the PurchasingService listener and then requests user data right
	 * away; the answer arrives in onUserDataResponse. Once initialized, later calls return the
	 * instance without registering again.
	 */
	private static AmazonPurchaseManager createInstance(final Context context) {
		verboseIfVerboseEnabled("createInstance");
		if (initialized) {
			return getInstance();
		}
		if (context != null && appContext == null) {
			appContext = context;
		}
		if(purchaseListener == null) {
			purchaseListener = NullPurchaseListener.getInstance();
		}
		
		// The listener is registered before getUserData so that the response has somewhere to go.
		PurchasingService.registerListener(context, INSTANCE);
		sRequestId = PurchasingService.getUserData();		
		
		ready.open();
		initialized = true;
		return INSTANCE;
	}

	// Purchase Api

	public boolean extractData5(Intent intent) {
		// Returns false without marking a purchase ready if the manager is not initialized or a
		// purchase is running.
		if (!initialized || purchaseInProgress) {
			verboseIfVerboseEnabled("is not state");
			return false;
		}

		// The previous purchase is replaced before validation, so a failed extraction still
		// discards it. The GgeePurchase setters throw IllegalArgumentException on an empty app id,
		// access token, settlement type or item code.
		ggeePurchase = new GgeePurchase();
		ggeePurchase.setAccessToken(intent.getStringExtra("accessToken"));
		ggeePurchase.setSettlementType(intent.getStringExtra("settlementType"));
		ggeePurchase.setCoinId(intent.getIntExtra("coinId", -1));
		ggeePurchase.setChargeCoinOnly(intent.getBooleanExtra("isChaegeCoinOnly", false));
		ggeePurchase.setItemId(intent.getIntExtra("itemId", -1));
		ggeePurchase.setItemCoinQuantity(intent.getStringExtra("itemCoinQuantity"));
		ggeePurchase.setCoinQuantity(intent.getStringExtra("coinQuantity"));
		
		// A fresh GgeePurchase holds the empty literal as its app id, so this branch takes the app
		// id from the intent.
		if(ggeePurchase.getAppId() == "") {
			verboseIfVerboseEnabled("getAppId null");
			ggeePurchase.setAppId(intent.getStringExtra("appId"));
		}

		if (ggeePurchase.isChargeCoinOnly()) {
			verboseIfVerboseEnabled("ChargeCoinOnly:true");
			// Coin-only charges store the literal text "null" as the item code instead of reading
			// it from the intent.
			ggeePurchase.setItemCode("null");
		} else {
			verboseIfVerboseEnabled("ChargeCoinOnly:false");
			ggeePurchase.setItemCode(intent.getStringExtra("itemCode"));
		}

		// A missing coinId extra defaults to -1, so both a missing value and a non-positive value
		// fail here.
		if (ggeePurchase.getCoinId() <= 0) {
			verboseIfVerboseEnabled("invalid coinId");
			return false;
		}

		verboseIfDebugEnabled("extractData() console " + ggeePurchase.toString());
		purchaseExtracted = true;
		return true;
	}	

	public boolean extractSocialData(Intent intent, String sessionKey) {
		// Unlike extractData5, this reads no access token, item code or quantities; it stores the
		// literal "null" as the token, keeps the given session key and marks the purchase as
		// social so that chargeCoin takes the social path.
		if (!initialized || purchaseInProgress) {
			verboseIfVerboseEnabled("is not state");
			return false;
		}

		ggeePurchase = new GgeePurchase();
		
		ggeePurchase.setSettlementType(intent.getStringExtra("settlementType"));
		ggeePurchase.setCoinId(intent.getIntExtra("coinId", -1));
		ggeePurchase.setChargeCoinOnly(intent.getBooleanExtra("isChaegeCoinOnly", false));
		ggeePurchase.setItemId(intent.getIntExtra("itemId", -1));
		
		if(ggeePurchase.getAppId() == "") {
			verboseIfVerboseEnabled("getAppId null");
			ggeePurchase.setAppId(intent.getStringExtra("appId"));
		}

		ggeePurchase.setAccessToken("null");
		ggeePurchase.setSessionKey(sessionKey);
		ggeePurchase.setSocialGame(true);

		if (ggeePurchase.getCoinId() <= 0) {
			verboseIfVerboseEnabled("invalid coinId");
			return false;
		}

		verboseIfDebugEnabled("extractData() social " + ggeePurchase.toString());
		purchaseExtracted = true;
		return true;
	}	

	public void reset() {
		// Clears both flags and the purchase so a new extraction can start; purchaseListener is
		// left as it is.
		purchaseExtracted = false;
		purchaseInProgress = false;
		ggeePurchase = null;
	}

	public void runPurchase4(final Activity activity, final PurchaseListener listener) throws IllegalArgumentException {
		// Needs a successful extraction, a non-null activity and no purchase already running; the
		// activity is checked but not used further. A null listener keeps the current one.
		verbose("runPurchase()", activity);
		
		if (!purchaseExtracted) {
			verboseIfVerboseEnabled("is not init");
			throw new IllegalStateException();
		}

		if(activity == null) {
			verboseIfVerboseEnabled("Activity is null");
			throw new NullPointerException();
		}

		if (purchaseInProgress) {
			throw new IllegalStateException();
		}

		if(listener != null) {
			purchaseListener = listener;
		}

		// Set before the task is queued, so any further call or extraction is refused while the
		// background work runs.
		purchaseInProgress = true;
		// The payment ID is fetched on the purchase thread
		executor.execute(new Runnable() {
			public void run() {
				
				boolean isGetPaymentIdSucess = PurchaseFlow.runGetPaymentId(INSTANCE);
				// On failure the task returns without starting the purchase and without clearing
				// purchaseInProgress.
				if(!isGetPaymentIdSucess) {
					verboseIfDebugEnabled("getPaymentID fail");
					return;
				}
				
				// Must run on ui thread
				new Handler(Looper.getMainLooper()).post( new Runnable() {
		              // Runs on the main looper after the payment id is fetched.
		              public void run() {
		            	  verboseIfVerboseEnabled("run startIntentSenderForResult");
		            	  startIntentSenderForResult();
		            	  }
		              });
				return;
			}
		});
	}
	
	/**
	 * Builds the SKU from the app id and coin id (for example "abc" and 12 give "abc_gcoin_12")
	 * and asks PurchasingService to buy it; the result comes back in onPurchaseResponse. A
	 * RuntimeException sets the invalid-purchase error code and shows the generic error dialog.
	 */
	private void startIntentSenderForResult() {
		verboseIfVerboseEnabled("startIntentSenderForResult");

		try {
			verbose("startIntentSenderForResult");
			final String sku = ggeePurchase.getCoinStorageKey();
			purchaseListener.onPreStartIntent();
			verboseIfVerboseEnabled("SKU:" + sku);
			sRequestId = PurchasingService.purchase(sku);
		}catch (RuntimeException e) {
			BillingLogger.error("IntentSender:", e);
			AmazonErrorCode.setPurchaseErrorInvalid();
			purchaseListener.showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR);
		}
	}


	/******************************************************************************/
	/*    PurchasingListener Overrides                                            */
	/******************************************************************************/
	
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
    	verbose("onProductDataResponse:", response, sRequestId);
    }  
    
	@Override
    public void onPurchaseResponse(final PurchaseResponse response) {
    	// Only a SUCCESSFUL response moves to the worker thread. Every other status is handled on
    	// the calling thread: it sets an error code, shows the finish-all dialog and clears
    	// purchaseInProgress, and any status not listed is treated as a cancel.
    	verbose("onPurchaseResponse:", response.toString(), sRequestId);
    	
    	if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {  
        	executor.execute(new Runnable() {
    			public void run() {	
    		    	if (ggeePurchase == null) {
    					verboseIfVerboseEnabled("mGgeePurchase is Null");
    					purchaseInProgress = false;
    		    		return;
    		    	}

    		    	// Fall back to the user id carried by the response
    				if (amazonUserId == null || amazonUserId.equals("")) {
    					// If user data has not arrived yet, the id comes from this response; if
    					// that id is empty too, the task stops without charging.
    					if (response.getUserData().getUserId().equals("")) {
    						verboseIfVerboseEnabled("mAmazonUserId is Null");
    						purchaseInProgress = false;
    						return;
    					} else {
    						amazonUserId = response.getUserData().getUserId();
    					}
    		    	}      	    	
    		    	
    		    	if (response == null) {
        				verboseIfVerboseEnabled("response is Null");
        				purchaseInProgress = false;
        				return;
    		    	}
    		    	
    		    	// Copies the product, receipt id and date from the response's receipt into the
    		    	// purchase.
    		    	ggeePurchase.applyResponse(response, amazonUserId);
    		    	ggeePurchase.setAmazonUserId(amazonUserId);
    		    	ggeePurchase.setRequestId(response.getRequestId().toString());
    		    	
    		    	// The signature text is stored inside the purchase; the return value is not
    		    	// needed here.
    		    	ggeePurchase.toSignatureJson();	
    		    	
    				verboseIfVerboseEnabled(ggeePurchase.toPurchaseJson());
    				
    				chargeCoin(ggeePurchase, ggeePurchase.isChargeCoinOnly(), ggeePurchase.isSocialGame(), false);
    				
    				// Cleared after chargeCoin returns, whether the charge succeeded or failed.
    				purchaseInProgress = false;
    			}
    		});
        } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
    		// ALREADY_PURCHASED and INVALID_SKU both map to error code (0, 4).
    		AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCode(0, 4));
    		purchaseListener.showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
        	purchaseInProgress = false;
        } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.FAILED) {
    		AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCode(0, 5));
    		purchaseListener.showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
        	purchaseInProgress = false;
        } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.INVALID_SKU) {
    		AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCode(0, 4));
    		purchaseListener.showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
        	purchaseInProgress = false;
        } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.NOT_SUPPORTED) {
    		AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCode(0, 1));
    		purchaseListener.showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
    		purchaseInProgress = false;             	
        } else {
        	purchaseInProgress = false;
        	purchaseListener.onCancelPurchase();
        }
    }   

	
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse updatesResponse) {
    	// Recovery path: replays the user's receipts from Amazon and charges each one that is not
    	// canceled, one page at a time.
    	verbose("onPurchaseUpdatesResponse:", updatesResponse, sRequestId);    	

    	final String userId = updatesResponse.getUserData().getUserId();
    	final String requestId = updatesResponse.getRequestId().toString();
    	
    	// A request id that does not match is only logged; its receipts are still processed.
    	if (!requestId.equals(String.valueOf(sRequestId))) {
    		verboseIfVerboseEnabled("Bad mRequestId");
    	}
    	
    	executor.execute(new Runnable() {
    		public void run() {
    	    	// One GgeePurchase is reused for every receipt on the page, and each receipt
    	    	// overwrites its fields. After the loop it holds the last receipt that was not
    	    	// canceled, and that is what recoveryUpdateBalance receives.
    	    	GgeePurchase ggeePurchase = new GgeePurchase();
    			for (Receipt receipt : updatesResponse.getReceipts()) {
    				
    				if (receipt.isCanceled()) { 					
   	    				verbose("------- canceld :", receipt.toJSON().toString());
    				}
    				else {
    					if (recoveryChargeCoinOnly) {
    						ggeePurchase.setSocialGame(true);
    						ggeePurchase.setSessionKey(recoveryAccessToken);
    						ggeePurchase.setAccessToken("null");
    					}
    					else {
	    	    			ggeePurchase.setAccessToken(recoveryAccessToken);
	    	    			ggeePurchase.setSocialGame(false);
    					}
    					
    	    			// The app id must be set before setCoinIdFromKey, because that method
    	    			// skips the app id's length when reading the SKU.
    	    			ggeePurchase.setAppId(recoveryAppId);
    	    			// Recovered purchases always use settlement type "D".
    	    			ggeePurchase.setSettlementType("D");
    	    			
    		    		ggeePurchase.setCoinIdFromKey(receipt.getSku());
    		    		ggeePurchase.applyReceipt(receipt);
    		    		ggeePurchase.setAmazonUserId(userId);
    		    		ggeePurchase.setRequestId(requestId);
    		    		
    		    		ggeePurchase.toSignatureJson();	
    		    		
    					String json = ggeePurchase.toPurchaseJson();
    					verboseIfVerboseEnabled("--- Ggee WebAPI Json ---");
    					verboseIfVerboseEnabled(json);
    					
    					// With isRecovery true, non-social charges get "OnlyCoinCharge" ids, and
    					// onFinishPurchase is not called.
    					chargeCoin(ggeePurchase, ggeePurchase.isChargeCoinOnly(), ggeePurchase.isSocialGame(), true);
    				}
        		}

    			// The next page comes back to this same method, so the balance update runs only
    			// after the last page.
    			if (updatesResponse.hasMore()) {
    				verboseIfVerboseEnabled("----------------------------------------- recall getPurchaseUpdates ");
    				sRequestId = PurchasingService.getPurchaseUpdates(false);
    			}
    			else {
    				if (recoveryListener != null) {
        		    	verboseIfVerboseEnabled(" check mRecoveryListener");
    	    			PurchaseFlow.recoveryUpdateBalance(INSTANCE, ggeePurchase, recoveryListener);
    				}
    			}
        		
    			verboseIfVerboseEnabled(" check mRecoveryListener");
    		}
    	});
	}      

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
    	// Only SUCCESSFUL stores the user id. FAILED and NOT_SUPPORTED set error code (0, 2) and
    	// show the finish-all dialog; any other status does nothing.
    	verbose("onUserDataResponse:", response, sRequestId);

        final RequestId requestId = response.getRequestId();
        verboseIfVerboseEnabled("onGetUserDataResponse: requestId (" + requestId
                + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        
        switch (status) {
        case SUCCESSFUL:
        	verboseIfVerboseEnabled("onUserDataResponse: get user id (" + response.getUserData().getUserId()
                    + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
        	amazonUserId = response.getUserData().getUserId();
        	break;
        case FAILED:
        case NOT_SUPPORTED:
        	verboseIfVerboseEnabled("onUserDataResponse failed, status code is " + status);
    		AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCode(0, 2));
    		purchaseListener.showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
        	break;
        }
	}

    
	private boolean chargeCoin(final GgeePurchase  purchase, boolean isChargeCoinOnly, boolean isSocialGame, boolean isRecovery) {
		// Picks one of three PurchaseFlow completion calls; a returned reason of 0 means success.
		// On success the receipt is reported as FULFILLED, the balance is refreshed only for a
		// normal item purchase, tracking and a notification follow, and onFinishPurchase runs
		// unless this is a recovery. On failure notifyFulfillment is not called and the
		// connection-error dialog is shown.
		verbose("runGgeeChargeCoin", isChargeCoinOnly, isSocialGame, isRecovery);
		
		String balance = "";
		int reason = 0;

		if (isSocialGame) {
			verboseIfVerboseEnabled("social game");
			reason = PurchaseFlow.runAmazonIapV2SocialCoinComplete(this, purchase);
		} else {
			if (isRecovery) {
				// Recovery charges that are not social replace the payment id and item code with
				// the marker "OnlyCoinCharge".
				purchase.setPaymentId("OnlyCoinCharge");
				purchase.setItemCode("OnlyCoinCharge");
			}
			
			if (isChargeCoinOnly) {
				verboseIfVerboseEnabled("chargeCoinOnly");
				verboseIfVerboseEnabled("item coin purchase");
				reason = PurchaseFlow.runAmazonIapV2CoinComplete(this, purchase, isRecovery);
				// For coin-only charges this item tracking runs right after the call, whatever
				// reason it returned.
				int tracksize = CoinChargeNotifier.parseCoinValue(purchase.getItemCoinQuantity());
				
				TrackingUtil.trackPurchaseItem(ItemInfoActivity.translate(purchase.getItemCode()), purchase.getItemCode(),
						tracksize, purchase.getItemId(), purchase.getPaymentId());
			} else {
				verboseIfVerboseEnabled("item coin purchase");
				reason = PurchaseFlow.runAmazonIapV2ItemCoinComplete(this, purchase, isRecovery);
			}			
		}

		if (reason == 0) {
			verboseIfVerboseEnabled("coin charge success");
			PurchasingService.notifyFulfillment(purchase.getReceiptId(), FulfillmentResult.FULFILLED);
			// The balance string stays empty for coin-only, social and recovery charges, so
			// onFinishPurchase receives "".
			if (!isRecovery && !isChargeCoinOnly && !isSocialGame) {
				verboseIfVerboseEnabled("update balance");
				balance = PurchaseFlow.runUpdateBalance(this);
			}
			
			int tracksize = CoinChargeNotifier.parseCoinValue(purchase.getCoinQuantity());
			
			if(ServiceManager.getInstance().getServiceId() == 12) {
				TrackingUtil.trackPurchaseCoin("InAppBilling", purchase.getCoinId(), tracksize, purchase.getPaymentId());
			} else {
				TrackingUtil.trackPurchaseCoin("InAppBilling", tracksize, purchase.getPaymentId());			
			}
			
			CoinChargeNotifier.showChargeSuccessNotificationWithId(appContext, purchase.getPurchaseDateMillis());
			
			verboseIfDebugEnabled("call onFinishPurchase");
			if (!isRecovery) {
				purchaseListener.onFinishPurchase(balance, purchase.getPaymentId());
			}
			
			return true;
			
		} else {
			verboseIfVerboseEnabled("coin charge fail");
			
			purchaseListener.showDialogWithError(IAPV2DialogCode.DIALOG_ID_CONNECTION_ERROR);
			return false;
		}
	}
	
	
	public static void startRecoveryAsync(final Context context, final String accessToken, final String appId, final boolean chargeCoinOnly, final BalanceCallback listener) {		
		// Initialization does nothing if it has already happened. startRecovery is then queued on
		// the purchase thread, so it runs after any task queued earlier.
		verbose("startRecoveryAsync", context, appId, listener);
		
		AmazonPurchaseManager.initialize(context);
		
		executor.execute(new Runnable() {
			public void run() {
				INSTANCE.startRecovery(context, accessToken, appId, chargeCoinOnly, listener);
			}
		});		
	}	


	/**
	 * Stores the recovery settings and then requests purchase updates; the receipts arrive in
	 * onPurchaseUpdatesResponse, which reads these settings. Any exception is only logged.
	 */
	private static synchronized void startRecovery(final Context context, final String extraAccessToken, final String extraAppId, final boolean chargeCoinOnly, final BalanceCallback listener){
		verbose("startRecovery:", context, extraAppId, listener);
			
		try {
			recoveryListener = listener;
			recoveryAccessToken = extraAccessToken;
			recoveryAppId = extraAppId;
			recoveryChargeCoinOnly = chargeCoinOnly;
	    	sRequestId = PurchasingService.getPurchaseUpdates(false);	    	
		} catch (Exception e) {
			BillingLogger.error("Recovery:" + e.toString(), e);
		} 
	}
}
