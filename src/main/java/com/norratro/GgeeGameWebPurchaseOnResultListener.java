package com.norratro;

/**
 * ゲーム内Web課金の結果通知
 */
public interface GgeeGameWebPurchaseOnResultListener {

    /**
     * @param result Web課金画面から返された結果
     */
    void onResult(String result);
}
