/*
 * Holds one purchase's data: values the app passes in, plus product, receipt, user and date fields
 * copied from an Amazon receipt or purchase response. The manager reads it to build the SKU and
 * the two JSON texts, and every accessor except toPurchaseJson and toString is synchronized on the
 * instance. The setters for the app id, access token, settlement type and item code throw
 * IllegalArgumentException on an empty string. setCoinIdFromKey depends on the app id already
 * being set.
 */
package com.norratro.purchase.amazonv2;

import static com.norratro.purchase.googlev3.BillingLogger.verbose;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class GgeePurchase {
	
	/**
	 * Starts empty; the setter refuses the empty string, so once set it is never empty.
	 */
	private String appId = "";
	private String accessToken = "";
	private int coinId = 0;
	private String settlementType = "";
	private String itemCode = "";
	private boolean chargeCoinOnly = false;
	private boolean socialGame = false;
	private String itemCoinQuantity = "";
	private String coinQuantity = "";
	private int itemId = 0;
	private String paymentId = "";
	private String sessionKey = "";
	/**
	 * Stays null until toSignatureJson runs.
	 */
	private String signature;
	private String receiptId;

	/**
	 * These stay null until applyReceipt runs, after which optString makes each of them a string,
	 * possibly empty.
	 */
	private String productType;
	private String productId;
	private String amazonUserId;
	private String requestId;
	private String purchaseDate;

	final synchronized String getAppId() {
		return appId;
	}

	final synchronized void setAppId(String appId) {
		verbose("setAppId", appId);
		if (appId.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.appId = appId;
	}

	final synchronized String getAccessToken() {
		return accessToken;
	}

	final synchronized void setAccessToken(String accessToken) {
		verbose("setAccessToken", accessToken);
		if (accessToken.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.accessToken = accessToken;
	}

	final synchronized int getCoinId() {
		return coinId;
	}	
	
	/**
	 * For example, appId "abc" with coinId 12 gives "abc_gcoin_12".
	 */
	final synchronized String getCoinStorageKey() {
		// <appId>_gcoin_<coinId>
		return appId + "_gcoin_" + Integer.toString(coinId);
	}
	
	/**
	 * Parses whatever follows the app id and "_gcoin_": with appId "abc", the key "abc_gcoin_12"
	 * gives 12. A key shorter than that prefix throws StringIndexOutOfBoundsException, and a
	 * suffix that is not a number throws NumberFormatException.
	 */
	final synchronized void setCoinIdFromKey(String key) {
		verbose("setCoinId", key);
		coinId = Integer.parseInt(key.substring(appId.length() + "_gcoin_".length()));
	}	
	
	final synchronized void setCoinId(int coinId) {
		verbose("setCoinId", coinId);
		this.coinId = coinId;
	}

	final synchronized String getSettlementType() {
		return settlementType;
	}

	final synchronized void setSettlementType(String settlementType) {
		verbose("setSettlementType", settlementType);
		if (settlementType.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.settlementType = settlementType;
	}

	final synchronized String getItemCode() {
		return itemCode;
	}	
	
	final synchronized void setItemCode(String itemCode) {
		verbose("setItemCode", itemCode);
		if (itemCode.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.itemCode = itemCode;
	}

	final synchronized boolean isChargeCoinOnly() {
		return chargeCoinOnly;
	}

	final synchronized void setChargeCoinOnly(boolean chargeCoinOnly) {
		verbose("setChargeCoinOnly", chargeCoinOnly);
		this.chargeCoinOnly = chargeCoinOnly;
	}

	final synchronized boolean isSocialGame() {
		return socialGame;
	}

	final synchronized void setSocialGame(boolean socialGame) {
		verbose("setSocialGame", socialGame);
		this.socialGame = socialGame;
	}	
	
	final synchronized String getItemCoinQuantity() {
		return itemCoinQuantity;
	}
	
	final synchronized void setItemCoinQuantity(String itemCoinQuantity) {
		verbose("setItemCoinQuantity", itemCoinQuantity);
		this.itemCoinQuantity = itemCoinQuantity;
	}
	
	final synchronized String getCoinQuantity() {
		return coinQuantity;
	}
	
	final synchronized void setCoinQuantity(String coinQuantity) {
		verbose("setCoinQuantity", coinQuantity);
		this.coinQuantity = coinQuantity;
	}
	
	final synchronized int getItemId() {
		return itemId;
	}
	
	final synchronized void setItemId(int itemId) {
		verbose("setItemId", itemId);
		this.itemId = itemId;
	}
	
	final synchronized String getPaymentId() {
		return paymentId;
	}

	final synchronized void setPaymentId(String paymentId) {
		verbose("setPaymentId", paymentId);
		this.paymentId = paymentId;
	}	
	
	final synchronized String getSessionKey() {
		return sessionKey;
	}

	final synchronized void setSessionKey(String sessionKey) {
		verbose("setSessionKey", sessionKey);
		this.sessionKey = sessionKey;
	}	
	
	/**
	 * Builds {"userId", "receiptId"}, stores the result as the signature and returns it;
	 * org.json's put drops a key whose value is null.
	 */
	final synchronized String toSignatureJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", amazonUserId);
			jsonObject.put("receiptId", receiptId);
		}
		catch (JSONException e) {
		}		
		signature = jsonObject.toString();
		
		return signature;
	}

	final synchronized String getReceiptId() {
		return receiptId;
	}
	
	final synchronized String getRequestId() {
		return requestId;
	}
	
	final synchronized void setAmazonUserId(String amazonUserId) {
		this.amazonUserId = amazonUserId;
	}
	
	final synchronized void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	/**
	 * Throws on a null response, and applyReceipt throws on a null receipt; it then sets the user
	 * id and request id.
	 */
	final synchronized void applyResponse(PurchaseResponse response, String amazonUserId) {		
		if (response == null) {
			throw new IllegalArgumentException();
		}
		
		this.applyReceipt(response.getReceipt());
		this.setAmazonUserId(amazonUserId);
		this.setRequestId(response.getRequestId().toString());
	}

	/**
	 * Parses purchaseDate with the default-locale date format and falls back to the current time
	 * if parsing fails; the cast to int keeps only the low 32 bits of the milliseconds.
	 */
	final synchronized int getPurchaseDateMillis() {
		DateFormat df = DateFormat.getDateInstance();
		Date date = new Date();
		try {
			date = df.parse(purchaseDate);
		} catch (ParseException e) {
		}
		return (int)date.getTime();
	}
	
	/**
	 * Reads the receipt's JSON and, for each field, falls back to a second key when the first is
	 * missing or empty; for example, with no "receiptId" the "purchaseToken" value is used.
	 */
	final synchronized void applyReceipt(Receipt receipt) {		
		if (receipt == null) {
			throw new IllegalArgumentException();
		}
		
		JSONObject jsonObject = receipt.toJSON();
		
		productType = jsonObject.optString("productType");
		if (productType.equals("")) {
			productType = jsonObject.optString("itemType");
		}
		productId = jsonObject.optString("productId");
		if (productId.equals("")) {
			productId = jsonObject.optString("sku");
		}
		receiptId = jsonObject.optString("receiptId");
		if (receiptId.equals("")) {
			receiptId = jsonObject.optString("purchaseToken");
		}
		purchaseDate = jsonObject.optString("purchaseDate");
		if (purchaseDate.equals("")) {
			purchaseDate = jsonObject.optString("startDate");
		}
	}		
	

	/**
	 * Includes the six receipt and user fields; a null value leaves its key out.
	 */
	public String toPurchaseJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("productType", productType);
			jsonObject.put("productId", productId);
			jsonObject.put("requestId", requestId);
			jsonObject.put("userId", amazonUserId);
			jsonObject.put("receiptId", receiptId);
			jsonObject.put("purchaseDate", purchaseDate);
		}
		catch (JSONException e) {
		}		
		return jsonObject.toString();		
	}	
	
	
	
	@Override
	public String toString() {
		// Used for debug logging and prints every field, the access token and session key
		// included.
		return "GgeePurchase [mAppId=" + appId +
				", mAccessToken=" + accessToken +
				", mCoinId=" + coinId +				
				", mSettlementType=" + settlementType +
				", mItemCode=" + itemCode +
				", mIsChargeCoinOnly=" + chargeCoinOnly +
				", mIsSocialGame=" + socialGame +
				", mItemCoinQuantity=" + itemCoinQuantity +
				", mCoinQuantity=" + coinQuantity +
				", mItemId=" + itemId +
				", mPaymentId=" + paymentId +
				", mSessionKey=" + sessionKey +
				", mSignature=" + signature +
				", mRecipetId=" + receiptId +
				", mProductType=" + productType +
				", mProductId=" + productId +
				", mAmazonUserId=" + amazonUserId +
				", mRequestId=" + requestId +
				", mPurchaseDate=" + purchaseDate +
				"]"; 
	}	
	
}
