package com.norratro.purchase.googlev3;

/**
 * InAppBillingV3サービス コールバックインターフェイス
 */
public interface InAppBillingV3Listener {
	/**
	 * ユーザーが購入をキャンセルした時。
	 */
	void onCancelPurchase();

	/**
	 * 課金サービスのセットアップ完了時。
	 * @param errorCode セットアップ結果コード（成功時はRESULT_OK）
	 */
	void onBillingSetupFinished(InAppBillingV3ErrorCode errorCode);

	/**
	 * 処理結果コールバック。
	 * @param coinBalance コイン残高
	 * @param paymentId ペイメントID
	 */
	void onResult(String coinBalance, String paymentId);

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
