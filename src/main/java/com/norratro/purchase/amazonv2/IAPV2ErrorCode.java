/*
 * Gives each named result two int codes: a result code and a second code stored in ggeeErrorCode.
 * Neither code has a getter, and RESULT_UNKNOWN and UNKNOWN_ERROR share the second code 39.
 */
package com.norratro.purchase.amazonv2;

public enum IAPV2ErrorCode {
	RESULT_OK(0, 0),
	RESULT_USER_CANCELED(1, 25),
	RESULT_UNKNOWN(2, 39),
	RESULT_BILLING_UNAVAILABLE(3, 26),
	RESULT_ITEM_UNAVAILABLE(4, 27),
	RESULT_DEVELOPER_ERROR(5, 28),
	RESULT_ERROR(6, 29),
	RESULT_ITEM_ALREADY_OWNED(7, 30),
	RESULT_ITEM_NOT_OWNED(8, 31),
	REMOTE_EXCEPTION(-1001, 32),
	BAD_RESPONSE(-1002, 33),
	VERIFICATION_FAILED(-1003, 34),
	SEND_INTENT_FAILED(-1004, 35),
	USER_CANCELLED(-1005, 36),
	UNKNOWN_PURCHASE_RESPONSE(-1006, 37),
	MISSING_TOKEN(-1007, 38),
	UNKNOWN_ERROR(-1008, 39),
	SUBSCRIPTIONS_NOT_AVAILABLE(-1009, 40),
	INVALID_CONSUMPTION(-1010, 41);
	
	// Base of IabHelper's custom errors.
   private static final int IABHELPER_ERROR_BASE = -1000;
    
	private int errorCode;
	@SuppressWarnings("unused")
	private int ggeeErrorCode;
	
	IAPV2ErrorCode(int errorCode, int ggeeErrorCode) {
		this.errorCode = errorCode;
		this.ggeeErrorCode = ggeeErrorCode;		
	}
}
