package com.norratro;

/**
 * 課金画面の結果通知
 */
public interface PurchaseOnResultListener {

    /**
     * @param purchase 課金リクエスト
     * @param status 0:成功 負数:エラー
     * @param itemCode アイテムコード
     * @param paymentId ペイメントID
     */
    void onResult(Purchase purchase, int status, String itemCode, String paymentId);
}
