package com.norratro.purchase.googlev3;

/**
 * InAppBillingV3サービス例外処理用エラークラス
 */
final class InAppBillingV3Exception extends Exception {
	/**
	 * エラー情報クラス
	 */
	private BillingResult errorInfo;

	/**
	 * コンストラクタ
	 * @param errorInfo エラー情報
	 */
	InAppBillingV3Exception(BillingResult errorInfo) {
        // No cause is attached, so getCause() returns null for exceptions built with this
        // constructor.
        this(errorInfo, null);
	}

	/**
	 * コンストラクタ
	 * @param request リクエストイベントクラス(種類による)
	 * @param errorCode エラーコード
	 * @param userMessage エラーの内容・処理先タスク情報等のユーザー所望情報
	 */
	InAppBillingV3Exception(InAppBillingV3Request request, InAppBillingV3ErrorCode errorCode, String userMessage) {
        // Bundles the request, code and message into a BillingResult and passes no cause.
        this(new BillingResult(request, errorCode, userMessage));
	}

	/**
	 * コンストラクタ
	 * @param errorInfo エラー情報
	 * @param cause 例外
	 */
	InAppBillingV3Exception(BillingResult errorInfo, Exception cause) {
        // The message is taken from errorInfo, so errorInfo must be non-null; a null errorInfo
        // throws NullPointerException here, before the field is assigned.
        super(errorInfo.getMessage(), cause);

        this.errorInfo = errorInfo;
	}

	/**
	 * コンストラクタ
	 * @param request リクエストイベントクラス(種類による)
	 * @param errorCode エラーコード
	 * @param userMessage エラーの内容・処理先タスク情報等のユーザー所望情報
	 * @param cause 例外
	 */
	InAppBillingV3Exception(InAppBillingV3Request request, InAppBillingV3ErrorCode errorCode, String userMessage, Exception cause) {
        this(new BillingResult(request, errorCode, userMessage), cause); }

	/**
	 * エラー情報を取得。
	 * @return エラー情報クラス
	 */
	BillingResult getErrorInfo() { return errorInfo; }
}
