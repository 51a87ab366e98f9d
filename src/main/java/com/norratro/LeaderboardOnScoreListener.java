package com.norratro;

/**
 * 順位取得(LeaderboardRequestTask score.getRanking)の結果通知
 */
public interface LeaderboardOnScoreListener {

    /**
     * @param allCount ランキングの全件数
     * @param rank 自分の順位
     * @param count スコアの件数
     * @param scores 自分のスコア
     */
    void onSuccess(long allCount, int rank, int count, LeaderboardScore[] scores);

    /**
     * @param resultCode -1:通信エラー それ以外:HTTPステータス
     */
    void onFailure(int resultCode);
}
