package com.norratro;

/**
 * ランキングID
 */
public class LeaderboardId {

    private final String id;

    public LeaderboardId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
