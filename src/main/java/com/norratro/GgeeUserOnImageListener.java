package com.norratro;

import android.graphics.Bitmap;

/**
 * ユーザー画像取得(UserRequestTask)の結果通知
 */
public interface GgeeUserOnImageListener {

    /**
     * @param bitmap 取得した画像
     */
    void onSuccess(Bitmap bitmap);

    /**
     * @param resultCode -1:通信エラー それ以外:HTTPステータス (画像が読めなかった場合は0)
     */
    void onFailure(int resultCode);
}
