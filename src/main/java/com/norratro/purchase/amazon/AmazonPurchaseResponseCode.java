package com.norratro.purchase.amazon;

/**
 * Amazon課金(v1)の失敗理由
 */
public enum AmazonPurchaseResponseCode {
	/** サービス利用不可 */
	RESULT_SERVICE_UNAVAILABLE,
	/** 課金利用不可 */
	RESULT_BILLING_UNAVAILABLE,
	/** 商品利用不可 */
	RESULT_ITEM_UNAVAILABLE,
	/** エラー */
	RESULT_ERROR,
	/** 開発者エラー */
	RESULT_DEVELOPER_ERROR,
	/** ggee WebAPIエラー */
	RESULT_GGEE_WEB_API_ERROR;

	/**
	 * インデックスから列挙値を生成します.
	 *
	 * @param value 列挙の値のインデックス
	 * @return 列挙値, 不正なインデックスの場合、RESULT_ERRORを返します.
	 */
	public static AmazonPurchaseResponseCode fromIndex(final int value) {
		final AmazonPurchaseResponseCode[] values = AmazonPurchaseResponseCode.values();
		if (value >= 0 && value < values.length) {
			return values[value];
		}
		return RESULT_ERROR;
	}
}
