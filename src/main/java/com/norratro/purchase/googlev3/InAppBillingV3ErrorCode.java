package com.norratro.purchase.googlev3;

/**
 * Google Play 課金(IAB v3)の応答コードとIabHelperのエラーコード
 */
public enum InAppBillingV3ErrorCode {
	RESULT_OK(0),
	RESULT_USER_CANCELED(1),
	RESULT_UNKNOWN(2),
	RESULT_BILLING_UNAVAILABLE(3),
	RESULT_ITEM_UNAVAILABLE(4),
	RESULT_DEVELOPER_ERROR(5),
	RESULT_ERROR(6),
	RESULT_ITEM_ALREADY_OWNED(7),
	RESULT_ITEM_NOT_OWNED(8),
	REMOTE_EXCEPTION(-1001),
	BAD_RESPONSE(-1002),
	VERIFICATION_FAILED(-1003),
	SEND_INTENT_FAILED(-1004),
	USER_CANCELLED(-1005),
	UNKNOWN_PURCHASE_RESPONSE(-1006),
	MISSING_TOKEN(-1007),
	UNKNOWN_ERROR(-1008),
	SUBSCRIPTIONS_NOT_AVAILABLE(-1009),
	INVALID_CONSUMPTION(-1010);

	private final int errorCode;

	InAppBillingV3ErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * 成功かを返します。
	 */
	public boolean isSuccess() {
		return this == RESULT_OK;
	}

	/**
	 * コードの値を返します。
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * コードの値から列挙値を返します。該当しない値はUNKNOWN_ERRORとします。
	 */
	public static InAppBillingV3ErrorCode fromErrorCode(int errorCode) {
		for (InAppBillingV3ErrorCode code : values()) {
			if (code.errorCode == errorCode) {
				return code;
			}
		}
		return UNKNOWN_ERROR;
	}
}
