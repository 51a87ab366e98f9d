package com.norratro.purchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play 課金サービス(In-app Billing v3)との通信を行います。
 */
final class IabHelper {

	/** 課金サービスの準備完了の通知先 */
	interface OnIabSetupFinishedListener {
		void onIabSetupFinished(BillingResult result);
	}

	/** 購入完了の通知先 */
	interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(BillingResult result, PurchaseInfo purchase);
	}

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	private final String signatureBase64;
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param base64PublicKey 署名の検証で使えない(ggeeの)公開鍵
	 */
	IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.signatureBase64 = base64PublicKey;
	}

	/**
	 * 課金サービスに接続し、課金が使えるかを確認します。
	 */
	void startSetup(final OnIabSetupFinishedListener listener) {
		BillingLogger.verbose("startSetup", listener);
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				BillingLogger.verbose("Billing service disconnected.", name);
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				BillingLogger.verbose("Billing service connected.", name);
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onIabSetupFinished(new BillingResult(InAppBillingV3Request.SETUP,
							InAppBillingV3ErrorCode.RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new BillingResult(InAppBillingV3Request.SETUP,
							InAppBillingV3ErrorCode.fromErrorCode(response), "Setup: in-app billing v3 supported: " + response));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new BillingResult(InAppBillingV3Request.SETUP,
							InAppBillingV3ErrorCode.REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			listener.onIabSetupFinished(new BillingResult(InAppBillingV3Request.SETUP,
					InAppBillingV3ErrorCode.RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * 課金サービスとの接続を終了します。
	 */
	void dispose() {
		BillingLogger.verboseIfVerboseEnabled("dispose");
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
		service = null;
		purchaseListener = null;
	}

	/**
	 * Google Play の購入画面を開きます。結果はhandleActivityResultで受け取ります。
	 */
	void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		BillingLogger.verbose("launchPurchaseFlow", sku, itemType, requestCode, developerPayload);
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != 0) {
				listener.onIabPurchaseFinished(new BillingResult(InAppBillingV3Request.LAUNCH_PURCHASE_FLOW,
						InAppBillingV3ErrorCode.fromErrorCode(response), "Unable to buy item: " + response), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			this.requestCode = requestCode;
			this.purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new BillingResult(InAppBillingV3Request.LAUNCH_PURCHASE_FLOW,
					InAppBillingV3ErrorCode.SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new BillingResult(InAppBillingV3Request.LAUNCH_PURCHASE_FLOW,
					InAppBillingV3ErrorCode.REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * 購入画面の結果を処理します。
	 * @return 購入画面の結果であればtrue
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		BillingLogger.verbose("handleActivityResult", requestCode, resultCode, data);
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(result(InAppBillingV3ErrorCode.RESULT_USER_CANCELED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(result(InAppBillingV3ErrorCode.UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response: " + resultCode), null);
		} else if (data.getIntExtra("RESPONSE_CODE", 0) != 0) {
			int response = data.getIntExtra("RESPONSE_CODE", 0);
			listener.onIabPurchaseFinished(result(InAppBillingV3ErrorCode.fromErrorCode(response),
					"Problem purchasing item: " + response), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(result(InAppBillingV3ErrorCode.UNKNOWN_ERROR,
						"IAB returned null purchaseData or dataSignature"), null);
			} else if (!verify(purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(result(InAppBillingV3ErrorCode.VERIFICATION_FAILED,
						"Signature verification failed."), null);
			} else {
				try {
					listener.onIabPurchaseFinished(result(InAppBillingV3ErrorCode.RESULT_OK, "Success"),
							new PurchaseInfo(ITEM_TYPE_INAPP, purchaseData, dataSignature));
				} catch (JSONException e) {
					listener.onIabPurchaseFinished(result(InAppBillingV3ErrorCode.BAD_RESPONSE,
							"Failed to parse purchase data."), null);
				}
			}
		}
		return true;
	}

	/**
	 * 購入を消費します。
	 */
	void consume(PurchaseInfo purchase) throws InAppBillingV3Exception {
		BillingLogger.verbose("consume", purchase);
		String token = purchase.getToken();
		if (TextUtils.isEmpty(token)) {
			throw new InAppBillingV3Exception(InAppBillingV3Request.CONSUME_PURCHASE,
					InAppBillingV3ErrorCode.MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getProductId());
		}
		try {
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
			if (response != 0) {
				throw new InAppBillingV3Exception(InAppBillingV3Request.CONSUME_PURCHASE,
						InAppBillingV3ErrorCode.fromErrorCode(response), "Error consuming sku " + purchase.getProductId());
			}
		} catch (RemoteException e) {
			throw new InAppBillingV3Exception(InAppBillingV3Request.CONSUME_PURCHASE,
					InAppBillingV3ErrorCode.REMOTE_EXCEPTION, "Remote exception while consuming.", e);
		}
	}

	/**
	 * 所有している(未消費の)購入を取得します。署名を検証できない購入は含めません。
	 */
	Inventory queryInventory() throws InAppBillingV3Exception {
		BillingLogger.verboseIfVerboseEnabled("queryInventory");
		Inventory inventory = new Inventory();
		String continuationToken = null;
		try {
			do {
				Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response != 0) {
					throw new InAppBillingV3Exception(InAppBillingV3Request.QUERY_INVENTORY,
							InAppBillingV3ErrorCode.fromErrorCode(response), "Error refreshing inventory.");
				}
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					if (verify(purchaseDataList.get(i), signatureList.get(i))) {
						inventory.addPurchase(new PurchaseInfo(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
					}
				}
				continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continuationToken));
		} catch (RemoteException e) {
			throw new InAppBillingV3Exception(InAppBillingV3Request.QUERY_INVENTORY,
					InAppBillingV3ErrorCode.REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new InAppBillingV3Exception(InAppBillingV3Request.QUERY_INVENTORY,
					InAppBillingV3ErrorCode.BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inventory;
	}

	private BillingResult result(InAppBillingV3ErrorCode code, String message) {
		return new BillingResult(InAppBillingV3Request.HANDLE_ACTIVITY_RESULT, code, message);
	}

	/**
	 * 購入データの署名を検証します。検証用の鍵が無い、または不正な場合も検証失敗とします。
	 */
	private boolean verify(String purchaseData, String dataSignature) {
		try {
			return SignatureVerifier.verifyPurchase(signatureBase64, purchaseData, dataSignature);
		} catch (RuntimeException e) {
			BillingLogger.error("verifyPurchase:", e);
			return false;
		}
	}
}
