package com.norratro;

/**
 * ユーザー情報・友達一覧取得(UserRequestTask)の結果通知
 */
public interface GgeeUserOnUserListener {

    /**
     * @param startIndex 開始インデックス
     * @param totalResults 全件数
     * @param users 取得したユーザー
     */
    void onSuccess(int startIndex, int totalResults, GgeeUser[] users);

    /**
     * @param resultCode -1:通信エラー それ以外:HTTPステータス
     */
    void onFailure(int resultCode);
}
