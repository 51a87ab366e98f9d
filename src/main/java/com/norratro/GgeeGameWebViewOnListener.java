package com.norratro;

/**
 * ソーシャルWeb課金画面の終了通知
 */
public interface GgeeGameWebViewOnListener {

    /**
     * @param returnUrl 課金画面が返した戻り先URL (なければnull)
     */
    void onResult(String returnUrl);
}
