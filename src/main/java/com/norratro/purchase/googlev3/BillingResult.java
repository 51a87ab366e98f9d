package com.norratro.purchase.googlev3;

/**
 * Google Play 課金サービスへの要求の結果
 */
final class BillingResult {
	private final InAppBillingV3Request request;
	private final InAppBillingV3ErrorCode code;
	private final String message;

	BillingResult(InAppBillingV3Request request, InAppBillingV3ErrorCode code, String message) {
		this.request = request;
		this.code = code;
		this.message = message;
	}

	InAppBillingV3ErrorCode getCode() {
		return code;
	}

	String getMessage() {
		return message;
	}

	boolean isSuccess() {
		return code.isSuccess();
	}

	boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult(" + request + "): " + code + " " + message;
	}
}
