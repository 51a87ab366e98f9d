package com.norratro;

import com.norratro.utils.android.RuntimeLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部招待の情報 (jacket extinvite APIの応答)
 */
public class GgeeInviteInfo {

    private String url;

    private String message;

    /**
     * @param json 応答
     * @param type 招待の種類 (1〜3)
     */
    public GgeeInviteInfo(String json, int type) {
        try {
            JSONObject obj = new JSONObject(json);
            url = obj.getString("url");
            message = obj.getString("message");
        } catch (JSONException e) {
            RuntimeLog.e("GgeeInviteInfo parse error", e);
        }
    }

    /**
     * @return 招待URL (招待コードをivパラメータに持つ)
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return 招待文
     */
    public String getMessage() {
        return message;
    }
}
