package com.norratro;

/**
 * ランキングのスコア
 */
public class LeaderboardScore {

    private final long value;

    private final String displayScore;

    private final String nickname;

    private final String thumbnailUrl;

    private final long rank;

    private final String userNo;

    /**
     * @param value スコア
     * @param displayScore 表示用スコア
     * @param nickname ニックネーム
     * @param thumbnailUrl サムネイルURL
     * @param rank 順位
     * @param userNo ユーザー番号
     */
    public LeaderboardScore(long value, String displayScore, String nickname, String thumbnailUrl, long rank,
            String userNo) {
        this.value = value;
        this.displayScore = displayScore;
        this.nickname = nickname;
        this.thumbnailUrl = thumbnailUrl;
        this.rank = rank;
        this.userNo = userNo;
    }

    public long getValue() {
        return value;
    }

    public String getDisplayScore() {
        return displayScore;
    }

    public String getNickname() {
        return nickname;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getRank() {
        return rank;
    }

    public String getUserNo() {
        return userNo;
    }
}
