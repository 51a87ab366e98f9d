/*
 * Stand-in for com.facebook.model.GraphObject of the Facebook Android SDK 3.x: the JSON a Graph request returned.
 */
package com.facebook.model;

import org.json.JSONObject;

public final class GraphObject {

    private final JSONObject mInner;

    public GraphObject(JSONObject inner) {
        mInner = inner;
    }

    public JSONObject getInnerJSONObject() {
        return mInner;
    }
}
