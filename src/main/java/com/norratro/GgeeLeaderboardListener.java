package com.norratro;

/**
 * ランキング(LeaderboardThread)の結果通知
 * <p>
 * 結果コード 0:成功 -1:サーバーエラー -5:引数エラー -6:通信エラー -9:スコア送信不可(490) -32768:その他のエラー
 */
public interface GgeeLeaderboardListener {

    /**
     * @param resultCode スコア送信の結果
     */
    void onSubmitScoreResult(int resultCode);

    /**
     * @param resultCode スコア取得の結果
     * @param table 取得したスコア (失敗時はnull)
     */
    void onGetScoresResult(int resultCode, GgeeLeaderboardScoreTable table);
}
