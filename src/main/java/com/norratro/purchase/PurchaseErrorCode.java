/*
 * Builds the integer error codes reported when a purchase flow fails, and remembers the most
 * recent one. Each family has its own high base (internal 0x7ff00000, WebAPI 0x7fe00000, Amazon
 * 0x7fa00000, settlement 0x7fd00000, RPK argument 0x7fb00000). The WebAPI-style builders add the
 * request type's getGgeeRequestType() value to the base through combineWebApiErrorCode, then OR a
 * detail into the low bits: a result-code constant, an HTTP status or a value from
 * parseJsonErrorCode. In the WebAPI, Amazon and settlement families, 0x30000 marks an HTTP failure
 * and 0x50000 marks a JSON failure. Builders only compute and log; a result becomes what
 * getLastErrorCode2 returns only after a caller passes it to setErrorCode2, and resetErrorCode
 * puts that back to -1.
 */
package com.norratro.purchase;

import com.norratro.purchase.amazon.AmazonPurchaseResponseCode;
import com.norratro.service.MyErrorCode;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;
import com.norratro.webapi.WebApiRequestBase.WebApiRequestType;

/**
 * All members are static, so the last error code is a single value shared by every purchase flow
 * in the process.
 */
public class PurchaseErrorCode {

	/** 内部API定義エラー：基底値 */
	private static final int ERROR_CODE_E = 0x7ff00000;
	/** 内部API定義エラー：不明 */
	private static final int ERROR_CODE_E_UNKNOWN = (ERROR_CODE_E + 0x01);
	/** 内部API定義エラー：extraが不正 */
	private static final int ERROR_CODE_E_MALFORMED_EXTRA = (ERROR_CODE_E + 0x02);
	/** 内部API定義エラー：決済サービスのエラー */
	private static final int ERROR_CODE_E_SERVICE_ERROR = (ERROR_CODE_E + 0x03);
	/** 内部API定義エラー：通信（接続状態以外のエラー） */
	private static final int ERROR_CODE_E_NETWORK_COMMUNICATION = (ERROR_CODE_E + 0x04);
	/** 内部API定義エラー：接続エラー */
	private static final int ERROR_CODE_E_NETWORK_CONNECTION = (ERROR_CODE_E + 0x05);


	/** WebAPI定義エラー：基底値 */
	private static final int ERROR_CODE_F = 0x7fe00000;
	/** WebAPI定義エラー：不明 */
	private static final int ERROR_CODE_F_UNKNOWN = 0x01;
	/** WebAPI定義エラー：パラメータ */
	private static final int ERROR_CODE_F_PARAMETER = 0x02;
	/** WebAPI定義エラー：アクセストークンエラー */
	private static final int ERROR_CODE_F_ACCESS_TOKEN = 0x03;
	/** WebAPI定義エラー：パース(JSON) */
	private static final int ERROR_CODE_F_JSON = 0x04;
	/** WebAPI定義エラー：ネットワーク接続エラー */
	private static final int ERROR_CODE_F_NETWORK = 0x05;
	/** WebAPI定義エラー：CoinPackage不正 */
	private static final int ERROR_CODE_F_INVALID = 0x06;
	/** WebAPI定義エラー：パース(XML) */
	private static final int ERROR_CODE_F_XML = 0x07;
	/** WebAPI定義エラー：購入限度超過 */
	private static final int ERROR_CODE_F_LIMIT = 0x08;

	/** AmazonIAP定義エラー：基底値 */
	private static final int ERROR_CODE_G = 0x7fa00000;
	/** AmazonIAP定義エラー：不明 */
	private static final int ERROR_CODE_G_AMAZONPURCHASE = (ERROR_CODE_G + 0x01);
	/** AmazonIAP定義エラー：AmazonIAPサービス利用不可 */
	private static final int ERROR_CODE_G_AMAZONPURCHASE_SERVICE_UNAVAILABLE = (ERROR_CODE_G + 0x02);
	/** AmazonIAP定義エラー：課金利用不可 */
	private static final int ERROR_CODE_G_AMAZONPURCHASE_BILLING_UNAVAILABLE = (ERROR_CODE_G + 0x03);
	/** AmazonIAP定義エラー：商品利用不可 */
	private static final int ERROR_CODE_G_AMAZONPURCHASE_ITEM_UNAVAILABLE = (ERROR_CODE_G + 0x04);
	/** AmazonIAP定義エラー：エラー */
	private static final int ERROR_CODE_G_AMAZONPURCHASE_ERROR = (ERROR_CODE_G + 0x05);
	/** AmazonIAP定義エラー：開発者エラー */
	private static final int ERROR_CODE_G_AMAZONPURCHASE_DEVELOPER_ERROR = (ERROR_CODE_G + 0x06);
	/** AmazonIAP定義エラー：ggeeWebAPIエラー */
	private static final int ERROR_CODE_G_AMAZONPURCHASE_GGEE_WEB_API = (ERROR_CODE_G + 0x0e);

	/**
	 * 購入決済関連 定義
	 */
	private static final int ERROR_CODE_PURCHASE_SETTLEMENT_UNKNOWN = 0x7fd00001;
	private static final int ERROR_CODE_PURCHASE_SETTLEMENT_FAILED = 0x7fd00002;
	private static final int ERROR_CODE_PURCHASE_SETTLEMENT_NETWORK_CONNECTION = 0x7fd00003;
	/**
	 * The HTTP and JSON settlement bases leave the low 16 bits clear so the settlement WebAPI
	 * builders can add a request type and OR in a status or JSON code; returned alone by
	 * createErrorCodeSettlement2 they carry no detail.
	 */
	private static final int ERROR_CODE_PURCHASE_SETTLEMENT_GGEE_WEB_API_HTTP = 0x7fd30000;
	private static final int ERROR_CODE_PURCHASE_SETTLEMENT_GGEE_WEB_API_JSON = 0x7fd50000;
	private static final int ERROR_CODE_PURCHASE_SETTLEMENT_GGEE_WEB_API_OTHER = 0x7fd00004;

	/**
	 * 前回実行したAPIの実行結果の保持コード
	 */
	private static int lastErrorCode = -1;

	/**
	 * Stores defineCode as the value getLastErrorCode2 will return and forwards the same code to
	 * PurchaseMain.setPurchaseErrorCode. Any int is accepted, including -1, which then looks the
	 * same as the reset state.
	 */
	public static void setErrorCode2(int defineCode) {
		RuntimeLog.v("setErrorCode() errorCode:" + String.format("errorCode=0x%1$x", defineCode));
		lastErrorCode = defineCode;

		PurchaseMain.setPurchaseErrorCode(defineCode);
	}

	/** 内部処理エラー */
	public enum PurchaseInternalErrorDetail {
		EXTRA_INVALD,
		SERVICE_ERROR,
		NETWORK_COMMUNICATION,
		NETWORK_CONNECTION,
		/**
		 * UNKNOWN_ERROR has no case of its own in createErrorCodeInternal2; it reaches the default
		 * branch and becomes ERROR_CODE_E_UNKNOWN (0x7ff00001).
		 */
		UNKNOWN_ERROR,
	}

	/**
	 * VividRuntime内部処理
	 * @param commonError
	 */
	public static int createErrorCodeInternal2(PurchaseInternalErrorDetail commonError) {

		RuntimeLog.v("createErrorCodeInternal() commonError:" + commonError);

		int errorCode;
		// Switching on a null enum throws NullPointerException, so commonError must not be null.
		// Each named detail maps to the base plus 0x02 to 0x05.
		switch (commonError) {
		case EXTRA_INVALD:
			errorCode = ERROR_CODE_E_MALFORMED_EXTRA;
			break;
		case SERVICE_ERROR:
			errorCode = ERROR_CODE_E_SERVICE_ERROR;
			break;
		case NETWORK_COMMUNICATION:
			errorCode = ERROR_CODE_E_NETWORK_COMMUNICATION;
			break;
		case NETWORK_CONNECTION:
			errorCode = ERROR_CODE_E_NETWORK_CONNECTION;
			break;
		default:
			errorCode = ERROR_CODE_E_UNKNOWN;
			break;
		}

		RuntimeLog.v("createErrorCodeInternal() errorCode:" + String.format("errorCode=0x%1$x", errorCode));

		return errorCode;
	}

	/**
	 * WebAPI処理等失敗 共通部分
	 * @param webApiRequestType
	 * @param webApiImplResultCode
	 */
	public static int createErrorCodeWebApi2(WebApiRequestType webApiRequestType, WebApiImplResultCode webApiImplResultCode) {

		RuntimeLog.v("createErrorCodeWebApi() requestType" + webApiRequestType + " resultCode:" + webApiImplResultCode);

		// The ERROR_CODE_F_* detail constants are bare offsets (0x01 to 0x08), unlike the E and G
		// constants, so they only mean something once ORed onto this sum. Example: request type
		// value t with PARAMETER_ERROR gives (0x7fe00000 + t) | 0x02. A null result code throws
		// NullPointerException at the switch below.
		int errorCode = combineWebApiErrorCode(ERROR_CODE_F, webApiRequestType);

		switch (webApiImplResultCode) {
		case PARAMETER_ERROR:
			errorCode = errorCode | ERROR_CODE_F_PARAMETER;
			break;
		case ACCESS_TOKEN_ERROR:
			errorCode = errorCode | ERROR_CODE_F_ACCESS_TOKEN;
			break;
		case JSON_ERROR_OTHERS:
			errorCode = errorCode | ERROR_CODE_F_JSON;
			break;
		case NETWORK_NOT_CONNECTED:
			errorCode = errorCode | ERROR_CODE_F_NETWORK;
			break;
		case OTHER_ERROR:
			errorCode = errorCode | ERROR_CODE_F_UNKNOWN;
			break;
		case XML_PARSE_ERROR:
			errorCode = errorCode | ERROR_CODE_F_XML;
			break;
		// All three HTTP outcomes collapse to the 0x30000 marker without the status itself;
		// createErrorCodeWebApiHttp2 is the builder that carries the status.
		case HTTP_CLIENT_ERROR:
		case HTTP_SERVER_ERROR:
		case HTTP_OTHER_RESPONSE_CODE:
			errorCode = errorCode | 0x30000;
			break;
		// JSON_RESULT_ERROR likewise sets only the 0x50000 marker; the specific JSON code is added
		// by createErrorCodeWebApiJson2.
		case JSON_RESULT_ERROR:
			errorCode = errorCode | 0x50000;
			break;
		// Any other result code leaves just base plus request type, with no detail bits.
		default:
			break;
		}

		RuntimeLog.v("createErrorCodeWebApi:" + String.format("errorCode=0x%1$x", errorCode));

		return errorCode;
	}

	/**
	 * WebAPI処理等失敗 JSONエラー
	 * @param webApiRequestType
	 * @param jsonError
	 */
	public static int createErrorCodeWebApiJson2(WebApiRequestType webApiRequestType, String jsonError) {
		// The 0x50000 marker is ORed onto the base before the request type is added, giving
		// 0x7fe50000 + type. The parseJsonErrorCode value is then ORed in, and an unrecognised or
		// null jsonError contributes 0. Example: "P63" gives (0x7fe50000 + type) | 0x3f.
		RuntimeLog.v("createErrorCodeWebApiJson() requestType:" + webApiRequestType + " jsonError:" + jsonError);

		// WebAPI定義エラーコード（単独発生分エラーコード）
		int errorCode = combineWebApiErrorCode(ERROR_CODE_F | 0x50000, webApiRequestType);

		// 追加エラーコード（JSONエラーコードを下位に格納）
		errorCode = errorCode | parseJsonErrorCode(jsonError);

		RuntimeLog.v("createErrorCodeWebApiJson() errorCode:" + String.format("errorCode=0x%1$x", errorCode));

		return errorCode;
	}

	/**
	 * WebAPI処理等失敗 HTTPエラー
	 * @param webApiRequestType
	 * @param httpResponseCode
	 */
	public static int createErrorCodeWebApiHttp2(WebApiRequestType webApiRequestType, int httpResponseCode){
		// httpResponseCode is ORed in unmasked, so it shares the low bits with the request type
		// value. Example: status 404 (0x194) gives (0x7fe30000 + type) | 0x194; a value above
		// 0xffff would reach the marker bits.
		RuntimeLog.v("createErrorCodeWebApiHttp() requestType:" + webApiRequestType + " httpResponseCode:" + httpResponseCode);

		// WebAPI定義エラーコード（単独発生分エラーコード）
		int errorCode = combineWebApiErrorCode(ERROR_CODE_F | 0x30000, webApiRequestType);

		// 追加エラーコード（HTTPレスポンスコードを下位に格納）
		errorCode = errorCode | httpResponseCode;

		RuntimeLog.v("createErrorCodeWebApiHttp() errorCode:" + String.format("errorCode=0x%1$x", errorCode));

		return errorCode;
	}



	/**
	 * WebAPI：コイン商品購入不可
	 */
	public static int createErrorCodeWebApiCoinNotPurchasable2(){
		// A fixed code, 0x7fe00006, with no request type added.
		RuntimeLog.v("createErrorCodeWebApiCoinNotPurchasable() errorCode:" + String.format("errorCode=0x%1$x", ERROR_CODE_F | ERROR_CODE_F_INVALID));
		return ERROR_CODE_F | ERROR_CODE_F_INVALID;
	}

	/**
	 * WebAPI：購入限度超過
	 */
	public static int createErrorCodeWebApiPurchaseLimitExceeded2(){
		// A fixed code, 0x7fe00008, with no request type added.
		RuntimeLog.v("createErrorCodeWebApiPurchaseLimitExceeded() errorCode:" + String.format("errorCode=0x%1$x", ERROR_CODE_F | ERROR_CODE_F_LIMIT));
		return ERROR_CODE_F | ERROR_CODE_F_LIMIT;
	}

	/** 購入決済エラー */
	public enum PurchaseSettlementErrorDetail {
		FAILED,
		NETWORK_CONNECTION,
		GGEE_WEB_API_HTTP_ERROR,
		GGEE_WEB_API_JSON_ERROR,
		GGEE_WEB_API_OTHER_ERROR,
		UNKNOWN_ERROR,
	}

	/**
	 * 購入決済エラー
	 */
	public static int createErrorCodeSettlement2(PurchaseSettlementErrorDetail errorDetail) {
		RuntimeLog.v("createErrorCodeSettlement() detail:" + errorDetail);

		int errorCode;

		// A null errorDetail throws NullPointerException here. UNKNOWN_ERROR, and any detail
		// without a case, falls to ERROR_CODE_PURCHASE_SETTLEMENT_UNKNOWN (0x7fd00001).
		switch (errorDetail) {
		case FAILED:
			errorCode = ERROR_CODE_PURCHASE_SETTLEMENT_FAILED;
			break;
		case NETWORK_CONNECTION:
			errorCode = ERROR_CODE_PURCHASE_SETTLEMENT_NETWORK_CONNECTION;
			break;
		case GGEE_WEB_API_HTTP_ERROR:
			// Without a request type or status, the HTTP and JSON details return the bare
			// 0x7fd30000 and 0x7fd50000 bases.
			errorCode = ERROR_CODE_PURCHASE_SETTLEMENT_GGEE_WEB_API_HTTP;
			break;
		case GGEE_WEB_API_JSON_ERROR:
			errorCode = ERROR_CODE_PURCHASE_SETTLEMENT_GGEE_WEB_API_JSON;
			break;
		case GGEE_WEB_API_OTHER_ERROR:
			errorCode = ERROR_CODE_PURCHASE_SETTLEMENT_GGEE_WEB_API_OTHER;
			break;
		default:
			errorCode = ERROR_CODE_PURCHASE_SETTLEMENT_UNKNOWN;
			break;
		}

		RuntimeLog.v("createErrorCodeSettlement() errorCode:" + String.format("errorCode=0x%1$x", errorCode));

        return errorCode;
	}

	/**
	 * 購入決済 WebAPI処理等失敗 HTTPエラー
	 * @param webApiRequestType
	 * @param httpResponseCode
	 */
	public static int createErrorCodeSettlementWebApiHttp2(WebApiRequestType webApiRequestType, int httpResponseCode){
		// Same layout as createErrorCodeWebApiHttp2 but on the settlement base. Example: status
		// 500 (0x1f4) gives (0x7fd30000 + type) | 0x1f4.
		RuntimeLog.v("createErrorCodeSettlementWebApiHttp() requestType:" + webApiRequestType + " httpResponseCode:" + httpResponseCode);

		// WebAPI定義エラーコード（単独発生分エラーコード）
		int errorCode = combineWebApiErrorCode(ERROR_CODE_PURCHASE_SETTLEMENT_GGEE_WEB_API_HTTP, webApiRequestType);

		// 追加エラーコード（HTTPレスポンスコードを下位に格納）
		errorCode = errorCode | httpResponseCode;

		RuntimeLog.v("createErrorCodeSettlementWebApiHttp() errorCode:" + String.format("errorCode=0x%1$x", errorCode));

		return errorCode;
	}

	/**
	 * 購入決済 WebAPI処理等失敗 JSONエラー
	 * @param webApiRequestType
	 * @param jsonError
	 */
	public static int createErrorCodeSettlementWebApiJson2(WebApiRequestType webApiRequestType, String jsonError) {
		// Settlement counterpart of createErrorCodeWebApiJson2: 0x7fd50000 + request type, ORed
		// with the parseJsonErrorCode value. Example: "S1" adds 0x101.
		RuntimeLog.v("createErrorCodeSettlementWebApiJson() requestType:" + webApiRequestType + " jsonError:" + jsonError);

		// WebAPI定義エラーコード（単独発生分エラーコード）
		int errorCode = combineWebApiErrorCode(ERROR_CODE_PURCHASE_SETTLEMENT_GGEE_WEB_API_JSON, webApiRequestType);

		// 追加エラーコード（JSONエラーコードを下位に格納）
		errorCode = errorCode | parseJsonErrorCode(jsonError);

		RuntimeLog.v("createErrorCodeSettlementWebApiJson() errorCode:" + String.format("errorCode=0x%1$x", errorCode));

		return errorCode;
	}

	/**
	 * AmazonIAP処理失敗 共通部分
	 * @param resultCode
	 */
	public static int createErrorCodeAmazonPurchase2(AmazonPurchaseResponseCode resultCode) {

		RuntimeLog.v("createErrorCodeAmazonPurchase() resultCode:" + resultCode);

		// Starts from ERROR_CODE_G_AMAZONPURCHASE (0x7fa00001), which is kept for a null
		// resultCode or any response code not compared below; because the checks use ==, null does
		// not throw. No request type is involved, and unlike the other builders the result is not
		// logged.
		int errorCode = ERROR_CODE_G_AMAZONPURCHASE;

		if (AmazonPurchaseResponseCode.RESULT_SERVICE_UNAVAILABLE == resultCode) {
			errorCode = ERROR_CODE_G_AMAZONPURCHASE_SERVICE_UNAVAILABLE;
        } else if (AmazonPurchaseResponseCode.RESULT_BILLING_UNAVAILABLE == resultCode) {
        	errorCode = ERROR_CODE_G_AMAZONPURCHASE_BILLING_UNAVAILABLE;
        } else if (AmazonPurchaseResponseCode.RESULT_ITEM_UNAVAILABLE == resultCode) {
        	errorCode = ERROR_CODE_G_AMAZONPURCHASE_ITEM_UNAVAILABLE;
        } else if (AmazonPurchaseResponseCode.RESULT_DEVELOPER_ERROR == resultCode) {
        	errorCode = ERROR_CODE_G_AMAZONPURCHASE_DEVELOPER_ERROR;
        } else if (AmazonPurchaseResponseCode.RESULT_ERROR== resultCode) {
        	errorCode = ERROR_CODE_G_AMAZONPURCHASE_ERROR;
        } else if (AmazonPurchaseResponseCode.RESULT_GGEE_WEB_API_ERROR == resultCode) {
			errorCode = ERROR_CODE_G_AMAZONPURCHASE_GGEE_WEB_API;
        }

		return errorCode;
	}

	/**
	 * AmazonIAPのインタフェース定義に基づきWebAPIを実行する処理でエラーが発生したところまでのエラーコード。
	 * @param webApiRequestType
	 * @param webApiImplResultCode
	 */
	public static int createErrorCodeAmazonPurchaseWebApi2(WebApiRequestType webApiRequestType, WebApiImplResultCode webApiImplResultCode) {

		// Built as 0x7fa00000 + request type, with a detail in the low byte. The detail values
		// (0x10 to 0x14, default 0x0e) sit above the 0x01 to 0x06 range that
		// createErrorCodeAmazonPurchase2 uses. A null result code throws NullPointerException at
		// the switch.
		RuntimeLog.v("createErrorCodeAmazonPurchaseWebApi() requestType:" + webApiRequestType + " webApiImplResultCode" + webApiImplResultCode);

		// RPKエラー定義エラーコード（単独発生分エラーコード）
		int errorCode = combineWebApiErrorCode(ERROR_CODE_G, webApiRequestType);

		// 追加エラーコード（結果コード毎）
		switch (webApiImplResultCode) {
		case PARAMETER_ERROR:
			errorCode = errorCode | 0x10;
			break;
		case ACCESS_TOKEN_ERROR:
			errorCode = errorCode | 0x11;
			break;
		case JSON_ERROR_OTHERS:
			errorCode = errorCode | 0x12;
			break;
		// NETWORK_NOT_CONNECTED takes 0x14 and XML_PARSE_ERROR takes 0x13, so the values do not
		// follow case order.
		case NETWORK_NOT_CONNECTED:
			errorCode = errorCode | 0x14;
			break;
		case XML_PARSE_ERROR:
			errorCode = errorCode | 0x13;
			break;
		// Every other result code, the HTTP and JSON-result ones included, gets 0x0e, the same low
		// value as ERROR_CODE_G_AMAZONPURCHASE_GGEE_WEB_API.
		default:
			errorCode = errorCode | 0xe;
			break;
		}

		RuntimeLog.v("createErrorCodeAmazonPurchaseWebApi() errorCode:" + String.format("errorCode=0x%1$x", errorCode));

		return errorCode;
	}

	/**
	 * AmazonIAPのインタフェース定義に基づきWebAPIを実行する処理で、HTTPエラーが発生したところまでのエラーコード。
	 * @param webApiRequestType
	 * @param httpResponseCode
	 */
	public static int createErrorCodeAmazonPurchaseWebApiHttp2(WebApiRequestType webApiRequestType, int httpResponseCode){
		// The result is (0x7fa30000 + type) | httpResponseCode. Example: 403 (0x193) gives
		// (0x7fa30000 + type) | 0x193.
		RuntimeLog.v("createErrorCodeAmazonPurchaseWebApiHttp() requestType:" + webApiRequestType + " httpResponseCode:" + httpResponseCode);

		// WebAPI定義エラーコード（単独発生分エラーコード）
		int errorCode = combineWebApiErrorCode(ERROR_CODE_G | 0x30000, webApiRequestType);

		// This log runs before the status is ORed in and prints in decimal, so it shows only base
		// plus request type.
		RuntimeLog.v("createErrorCodeAmazonPurchaseWebApiHttp() errorCode:" + errorCode);

		// 追加エラーコード（HTTPレスポンスコードを下位に格納）
		return errorCode | httpResponseCode;
	}

	/**
	 * AmazonIAPのインタフェース定義に基づきWebAPIを実行する処理で、JSONエラーが発生したところまでのエラーコード。
	 * @param webApiRequestType
	 * @param jsonError
	 */
	public static int createErrorCodeAmazonPurchaseWebApiJson2(WebApiRequestType webApiRequestType, String jsonError) {

		// The result is (0x7fa50000 + type) | parseJsonErrorCode(jsonError); an unknown code adds
		// nothing.
		RuntimeLog.v("createErrorCodeAmazonPurchaseWebApiJson() requestType:" + webApiRequestType + " jsonError:" + jsonError);

		// RPKエラー定義エラーコード（単独発生分エラーコード）
		int errorCode = combineWebApiErrorCode(ERROR_CODE_G | 0x50000, webApiRequestType);

		// 追加エラーコード（JSONエラーコードを下位に格納）
		errorCode = errorCode | parseJsonErrorCode(jsonError);

		// Logged in decimal, unlike the hex format most other builders use.
		RuntimeLog.v("createErrorCodeAmazonPurchaseWebApiJson() errorCode:" + errorCode);

		return errorCode;
	}

	/**
	 * RPK呼び出し引数エラー
	 */
	public enum PurchaseRpkCallingArgErrorDetail {
		ARGUMENT_ERROR,
		ARGUMENT_JSON_ERROR,
		UNKNOWN_ERROR,
	}

	/**
	 * RPK呼び出し引数のエラーコードを作成する。
	 * @param errorDetail
	 */
	public static int createErrorCodeRpkCallingArg(PurchaseRpkCallingArgErrorDetail errorDetail) {

		int errorCode;

		// Nothing is logged here. A null errorDetail throws NullPointerException at this switch.
		// UNKNOWN_ERROR falls to the default 0x7fb00001, and the two argument errors take
		// 0x7fb00002 and 0x7fb00003.
		switch (errorDetail) {
		case ARGUMENT_ERROR:
			errorCode = 0x7fb00002;
			break;
		case ARGUMENT_JSON_ERROR:
			errorCode = 0x7fb00003;
			break;
		default:
			errorCode = 0x7fb00001;
			break;
		}

		return errorCode;
	}

	/**
	 * 戻り値の情報をリセットする
	 */
	public static void resetErrorCode(){
		// Only the local value is cleared; PurchaseMain is not called, so it keeps whatever
		// setErrorCode2 last passed it.
		lastErrorCode = -1;
	}

	/**
	 * 最後に設定されたエラーコードを取得
	 */
	public static int getLastErrorCode2(){
		// Returns -1 until setErrorCode2 is called, and again after resetErrorCode.
		RuntimeLog.v("getLastErrorCode() sLastErrorCode:" + String.format("errorCode=0x%1$x", lastErrorCode));
		return lastErrorCode;
	}

	/**
	 * jsonから取得したエラーコード文字列から、エラーコードの末尾部分を作成する。
	 * @param jsonError
	 */
	protected static int parseJsonErrorCode(String jsonError) {
		// The default of 0 means an unknown, empty or null jsonError adds no bits when ORed onto a
		// base. Calling equals on the literal keeps a null argument from throwing.
		int errorCode = 0;

		// Each "P" code maps to its own number written in hex, e.g. "P63" gives 0x3f (63) and
		// "P120" gives 0x78 (120). Codes below P63 or above P120 are not matched.
		if ("P63".equals(jsonError)) {
			errorCode = 0x3f;
		} else if ("P64".equals(jsonError)) {
			errorCode = 0x40;
		} else if ("P65".equals(jsonError)) {
			errorCode = 0x41;
		} else if ("P66".equals(jsonError)) {
			errorCode = 0x42;
		} else if ("P67".equals(jsonError)) {
			errorCode = 0x43;
		} else if ("P68".equals(jsonError)) {
			errorCode = 0x44;
		} else if ("P69".equals(jsonError)) {
			errorCode = 0x45;
		} else if ("P70".equals(jsonError)) {
			errorCode = 0x46;
		} else if ("P71".equals(jsonError)) {
			errorCode = 0x47;
		} else if ("P72".equals(jsonError)) {
			errorCode = 0x48;
		} else if ("P73".equals(jsonError)) {
			errorCode = 0x49;
		} else if ("P74".equals(jsonError)) {
			errorCode = 0x4a;
		} else if ("P75".equals(jsonError)) {
			errorCode = 0x4b;
		} else if ("P76".equals(jsonError)) {
			errorCode = 0x4c;
		} else if ("P77".equals(jsonError)) {
			errorCode = 0x4d;
		} else if ("P78".equals(jsonError)) {
			errorCode = 0x4e;
		} else if ("P79".equals(jsonError)) {
			errorCode = 0x4f;
		} else if ("P80".equals(jsonError)) {
			errorCode = 0x50;
		} else if ("P81".equals(jsonError)) {
			errorCode = 0x51;
		} else if ("P82".equals(jsonError)) {
			errorCode = 0x52;
		} else if ("P83".equals(jsonError)) {
			errorCode = 0x53;
		} else if ("P84".equals(jsonError)) {
			errorCode = 0x54;
		} else if ("P85".equals(jsonError)) {
			errorCode = 0x55;
		} else if ("P86".equals(jsonError)) {
			errorCode = 0x56;
		} else if ("P87".equals(jsonError)) {
			errorCode = 0x57;
		} else if ("P88".equals(jsonError)) {
			errorCode = 0x58;
		} else if ("P89".equals(jsonError)) {
			errorCode = 0x59;
		} else if ("P90".equals(jsonError)) {
			errorCode = 0x5a;
		} else if ("P91".equals(jsonError)) {
			errorCode = 0x5b;
		} else if ("P92".equals(jsonError)) {
			errorCode = 0x5c;
		} else if ("P93".equals(jsonError)) {
			errorCode = 0x5d;
		} else if ("P94".equals(jsonError)) {
			errorCode = 0x5e;
		} else if ("P95".equals(jsonError)) {
			errorCode = 0x5f;
		} else if ("P96".equals(jsonError)) {
			errorCode = 0x60;
		} else if ("P97".equals(jsonError)) {
			errorCode = 0x61;
		} else if ("P98".equals(jsonError)) {
			errorCode = 0x62;
		} else if ("P99".equals(jsonError)) {
			errorCode = 0x63;
		} else if ("P100".equals(jsonError)) {
			errorCode = 0x64;
		} else if ("P101".equals(jsonError)) {
			errorCode = 0x65;
		} else if ("P102".equals(jsonError)) {
			errorCode = 0x66;
		} else if ("P103".equals(jsonError)) {
			errorCode = 0x67;
		} else if ("P104".equals(jsonError)) {
			errorCode = 0x68;
		} else if ("P105".equals(jsonError)) {
			errorCode = 0x69;
		} else if ("P106".equals(jsonError)) {
			errorCode = 0x6a;
		} else if ("P107".equals(jsonError)) {
			errorCode = 0x6b;
		} else if ("P108".equals(jsonError)) {
			errorCode = 0x6c;
		} else if ("P109".equals(jsonError)) {
			errorCode = 0x6d;
		} else if ("P110".equals(jsonError)) {
			errorCode = 0x6e;
		} else if ("P111".equals(jsonError)) {
			errorCode = 0x6f;
		} else if ("P112".equals(jsonError)) {
			errorCode = 0x70;
		} else if ("P113".equals(jsonError)) {
			errorCode = 0x71;
		} else if ("P114".equals(jsonError)) {
			errorCode = 0x72;
		} else if ("P115".equals(jsonError)) {
			errorCode = 0x73;
		} else if ("P116".equals(jsonError)) {
			errorCode = 0x74;
		} else if ("P117".equals(jsonError)) {
			errorCode = 0x75;
		} else if ("P118".equals(jsonError)) {
			errorCode = 0x76;
		} else if ("P119".equals(jsonError)) {
			errorCode = 0x77;
		} else if ("P120".equals(jsonError)) {
			errorCode = 0x78;
		} else if ("S1".equals(jsonError)) {
			errorCode = 0x101;
		} else if ("B7".equals(jsonError)) {
			errorCode = 0x102;
		} else if ("B8".equals(jsonError)) {
			errorCode = 0x103;
		} else {
			// Unmatched codes are only logged at debug level; the caller still gets 0.
			RuntimeLog.d("UNKNOWN jsonError=" + jsonError);
		}

		return errorCode;
	}

	/**
	 * 元のエラーコードとWebApiのrequestTypeから最終的なエラーコードを作成する。
	 * @param baseErrorCode
	 * @param requestType
	 */
	protected static int combineWebApiErrorCode(int baseErrorCode, WebApiRequestType requestType) {
		// This is addition, not OR, so a request type value large enough would carry into the
		// marker bits. The detail bits ORed in afterwards share the low bits with this value.
		return requestType.getGgeeRequestType() + baseErrorCode;
	}

	/**
	 * These range getters return MyErrorCode constants rather than the ERROR_CODE_E/F/G bases
	 * above; no method in this class calls them.
	 */
	protected static int getErrorCodeRangeE() {
		return MyErrorCode.PURCHASE_GOOGLE_IN_APP_BILLING_ERROR;
	}

	protected static int getErrorCodeRangeF() {
		return MyErrorCode.PURCHASE_AMAZON_IN_APP_PURCHASEV2_ERROR;
	}

	protected static int getErrorCodeRangeG() {
		return MyErrorCode.PURCHASE_MYCARD_ERROR;
	}
}
