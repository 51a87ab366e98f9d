package com.norratro.purchase.googlev3;

import static com.norratro.purchase.googlev3.BillingLogger.verbose;

/**
 * Google Play 課金1件分の購入情報
 */
final class GgeePurchase {

	private String appId = null;
	private String appKey = "";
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

	final synchronized void setAppKey(String appKey) {
		verbose("setAppKey", appKey);
		this.appKey = appKey;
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

	final synchronized void setCoinId(int coinId) {
		verbose("setCoinId", coinId);
		this.coinId = coinId;
	}

	/**
	 * Google Play の商品ID
	 */
	final synchronized String getCoinKey() {
		// <appId>_gcoin_<coinId>
		return appId + "_gcoin_" + Integer.toString(coinId);
	}

	final synchronized void setCoinIdFromKey(String key) {
		verbose("setCoinId", key);
		coinId = Integer.parseInt(key.substring(appId.length() + "_gcoin_".length()));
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

	final synchronized void setItemCoinQuantity(String itemCoinQuantity) {
		verbose("setItemCoinQuantity", itemCoinQuantity);
		this.itemCoinQuantity = itemCoinQuantity;
	}

	final synchronized void setCoinQuantity(String coinQuantity) {
		verbose("setCoinQuantity", coinQuantity);
		this.coinQuantity = coinQuantity;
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

	@Override
	public String toString() {
		return "GgeePurchase [mAppId=" + appId +
				", mAppKey=" + appKey +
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
				"]";
	}
}
