package com.norratro;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 招待できる友達 (invite APIの"entry"の1件)
 */
public class GgeeInviteFriendInfo {

    private final String uid;

    /**
     * @param json "entry"の1件
     */
    public GgeeInviteFriendInfo(String json) throws JSONException {
        uid = new JSONObject(json).getString("id");
    }

    /**
     * @return ユーザー番号
     */
    public String getUid() {
        return uid;
    }
}
