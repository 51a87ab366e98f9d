package com.norratro.webapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * purchase.getOptionsのレスポンスJSONを解析し、決済方法の一覧を取得します。
 * 
 */
public class PurchaseOptionsResponse extends JsonResponse2 {

    private ArrayList<SettlementOption> settlementOptions;

    public PurchaseOptionsResponse(String json) throws JSONException {
        super(json);
    }

    @Override
    public void parseResult() throws JSONException {
        JSONArray array = json.getJSONArray("options");
        settlementOptions = new ArrayList<SettlementOption>();
        for (int i = 0; i < array.length(); i++) {
            settlementOptions.add(new SettlementOption(array.getJSONObject(i)));
        }
    }

    /**
     * 決済方法の一覧を取得します。
     */
    public ArrayList<SettlementOption> getSettlementOptions() {
        return settlementOptions;
    }
}
