package com.norratro.purchase.googlev3;

import com.norratro.purchase.PurchaseErrorCode;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;
import com.norratro.webapi.WebApiRequestBase.WebApiRequestType;

/**
 * Google Play 課金処理のエラー状態管理クラス
 */
public final class BillingStateManager extends PurchaseErrorCode {

	/** Google Play 課金エラー：課金サービスのエラー */
	private static final int ERROR_CODE_GOOGLE_BILLING = getErrorCodeRangeE() | 0x01;
	/** Google Play 課金エラー：課金サービスとの接続切断 */
	private static final int ERROR_CODE_GOOGLE_SERVICE_DISCONNECTED = getErrorCodeRangeE() | 0x02;

	/**
	 * 結果を得られなかった処理を打ち切ります(不明エラーとします)。
	 */
	public static void clearRetryFlag() {
		reportUnexpectedError();
	}

	/**
	 * 前回のエラー状態を消去します。
	 */
	public static void clearState() {
		resetErrorCode();
	}

	/**
	 * WebAPIのHTTPエラーのエラーコードを作成します。
	 */
	public static int createError(WebApiRequestType requestType, int httpStatusCode) {
		return createErrorCodeWebApiHttp2(requestType, httpStatusCode);
	}

	/**
	 * WebAPIのJSONエラーのエラーコードを作成します。
	 */
	public static int createError(WebApiRequestType requestType, String jsonError) {
		return createErrorCodeWebApiJson2(requestType, jsonError);
	}

	/**
	 * WebAPIの結果コードからエラーコードを作成します。
	 */
	public static int createResultCodeError(WebApiRequestType requestType, WebApiImplResultCode resultCode) {
		return createErrorCodeWebApi2(requestType, resultCode);
	}

	public static void setError(int errorCode) {
		setErrorCode2(errorCode);
	}

	/**
	 * Google Play 課金サービスのエラーを設定します。
	 */
	public static void reportError(String message) {
		BillingLogger.error("Google billing error:", message);
		setErrorCode2(ERROR_CODE_GOOGLE_BILLING);
	}

	/**
	 * Google Play 課金サービスとの接続が切れたことを設定します。
	 */
	public static void reportServiceDisconnected() {
		setErrorCode2(ERROR_CODE_GOOGLE_SERVICE_DISCONNECTED);
	}

	/**
	 * 想定外のエラーを設定します。
	 */
	public static void reportUnexpectedError() {
		setErrorCode2(createErrorCodeInternal2(PurchaseInternalErrorDetail.UNKNOWN_ERROR));
	}

	/**
	 * Google Play 課金サービスのエラーかを返します。
	 */
	public static boolean isGoogleBillingError(int errorCode) {
		return (errorCode & 0xfff00000) == getErrorCodeRangeE();
	}
}
