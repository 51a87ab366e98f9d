package com.norratro;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ランキングのスコア一覧 (OpenSocial leaderboards APIの応答)
 */
public class GgeeLeaderboardScoreTable {

    private final LeaderboardScore[] scoreList;

    /**
     * @param json 応答 ("entry"の"items"にスコアが並ぶ)
     * @param scope 0:全体 1:自分 2:友達
     * @param period 0:全期間 1:日 2:週
     */
    public GgeeLeaderboardScoreTable(String json, int scope, int period) throws JSONException {
        JSONObject entry = new JSONObject(json).getJSONObject("entry");
        JSONArray items = entry.optJSONArray("items");
        scoreList = new LeaderboardScore[items == null ? 0 : items.length()];
        for (int i = 0; i < scoreList.length; i++) {
            JSONObject item = items.getJSONObject(i);
            scoreList[i] = new LeaderboardScore(item.getLong("score"), item.optString("formattedScore"),
                    item.optString("nickname"), item.optString("thumbnailUrl"), item.getLong("rank"),
                    item.getString("id"));
        }
    }

    public int getScoreListCnt() {
        return scoreList.length;
    }

    public LeaderboardScore[] getScoreList() {
        return scoreList;
    }
}
