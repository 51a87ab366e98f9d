package com.norratro.purchase.googlev3;

/**
 * InAppBillingV3サービス コールバックインターフェイス
 */
public interface InAppBillingV3Listener {
	/**
	 * 最終処理を行う。
	 */
	void onFinish();

	/**
	 * エラー発生時。
	 * @param errorCode エラーコード
	 */
	void onError(InAppBillingV3ErrorCode errorCode);

	/**
	 * 処理結果コールバック。
	 * @param data 結果の種類
	 * @param message 結果の内容
	 */
	void onResult(String data, String message);

	/**
	 * 課金処理開始。
	 */
	public void onStart();

	/**
	 * ダイアログ表示。
	 * @param errorCode ダイアログ種別
	 */
	public void showDialog2(InAppBillingV3DialogCode errorCode);
}
