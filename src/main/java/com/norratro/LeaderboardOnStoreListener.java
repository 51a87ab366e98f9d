package com.norratro;

/**
 * スコア登録(LeaderboardRequestTask score.storeScore)の結果通知
 */
public interface LeaderboardOnStoreListener {

    void onSuccess();

    /**
     * @param resultCode -1:通信エラー それ以外:HTTPステータス
     */
    void onFailure(int resultCode);
}
