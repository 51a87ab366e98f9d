package com.norratro.purchase.googlev3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play の購入に付けるdeveloperPayload。
 * リカバリー時に購入を完了させるための情報(アクセストークン等)を持ちます。
 */
final class DeveloperPayload {

	private final int version;
	private String accessToken;
	private boolean socialGame;
	private String settlementType;
	private String itemCode;
	private String paymentId;

	/**
	 * 購入情報からpayloadを作成します。
	 * @param purchase 購入情報
	 * @param v3 v3形式か
	 */
	DeveloperPayload(GgeePurchase purchase, boolean v3) {
		version = v3 ? 3 : 1;
		accessToken = purchase.getAccessToken();
		socialGame = purchase.isSocialGame();
		settlementType = purchase.getSettlementType();
		itemCode = purchase.getItemCode();
		paymentId = purchase.getPaymentId();
	}

	/**
	 * payload文字列を解析します。
	 * @param payload payload文字列
	 * @param v3 v3形式として解析するか
	 * @throws NullPointerException v3形式として解析する場合に、v3形式のpayloadでないとき
	 */
	DeveloperPayload(String payload, boolean v3) {
		JSONObject json = null;
		try {
			json = new JSONObject(payload);
		} catch (JSONException e) {
			BillingLogger.verbose("not a json payload", payload);
		}
		if (v3 && (json == null || json.optInt("version") != 3)) {
			throw new NullPointerException("not a v3 payload");
		}
		version = v3 ? 3 : 1;
		if (json != null) {
			accessToken = json.optString("accessToken", null);
			socialGame = json.optBoolean("socialGame");
			settlementType = json.optString("settlementType", null);
			itemCode = json.optString("itemCode", null);
			paymentId = json.optString("paymentId", null);
		}
	}

	/**
	 * payload文字列を返します。同じ購入情報からは同じ文字列になります。
	 */
	String getPayload() {
		JSONObject json = new JSONObject();
		try {
			json.put("version", version);
			json.put("accessToken", accessToken);
			json.put("socialGame", socialGame);
			json.put("settlementType", settlementType);
			if (version != 3) {
				json.put("itemCode", itemCode);
				json.put("paymentId", paymentId);
			}
		} catch (JSONException e) {
			BillingLogger.error("payload:", e);
		}
		return json.toString();
	}

	String getAccessToken() {
		return accessToken;
	}

	boolean isSocialGame() {
		return socialGame;
	}

	String getSettlementType() {
		return settlementType;
	}

	String getItemCode() {
		return itemCode;
	}

	String getPaymentId() {
		return paymentId;
	}

	@Override
	public String toString() {
		return getPayload();
	}
}
