package com.norratro.webapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * コインの決済方法を格納します。
 * 
 */
public class SettlementOption {
    private final String settlementType;
    private final String displayName;

    SettlementOption(JSONObject option) throws JSONException {
        settlementType = option.getString("settlementType");
        displayName = option.getString("displayName");
    }

    /**
     * 決済サービスの種別("8":Google Play, "D":Amazon, それ以外:Web)を取得します。
     */
    public String getSettlementType() {
        return settlementType;
    }

    /**
     * 表示名を取得します。
     */
    public String getDisplayName() {
        return displayName;
    }
}
