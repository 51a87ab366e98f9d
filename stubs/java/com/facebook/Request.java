/*
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x (a Graph API request). There is no
 * Facebook account here: a request to a path returns the graph object the stand-in was handed for that path
 * with setGraphObject (by a test's own call), and only on an opened Session; any other request fails as
 * not connected.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Request {

    private static final Map<String, JSONObject> sGraphObjects = new ConcurrentHashMap<String, JSONObject>();

    private final Session mSession;
    private final String mGraphPath;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        mSession = session;
        mGraphPath = graphPath;
    }

    /** What a request to graphPath returns from now on (null: it fails again). */
    public static void setGraphObject(String graphPath, JSONObject graphObject) {
        if (graphObject == null) {
            sGraphObjects.remove(graphPath);
        } else {
            sGraphObjects.put(graphPath, graphObject);
        }
    }

    public Response executeAndWait() {
        JSONObject graphObject = sGraphObjects.get(mGraphPath);
        if (mSession == null || !mSession.isOpened() || graphObject == null) {
            return new Response(null, new FacebookRequestError("not connected: " + mGraphPath));
        }
        return new Response(new GraphObject(graphObject), null);
    }
}
