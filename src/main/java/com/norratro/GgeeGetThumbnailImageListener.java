package com.norratro;

import android.graphics.Bitmap;

/**
 * サムネイル画像取得(GetThumbnailThread)の結果通知
 */
public interface GgeeGetThumbnailImageListener {

    /**
     * @param resultCode 0:成功 -5:引数エラー -6:通信エラー -32768:その他のエラー
     * @param bitmap 取得した画像 (失敗時はnull)
     * @param url サムネイルURL
     */
    void onResult(int resultCode, Bitmap bitmap, String url);
}
