/*
 * Stand-in for the Apsalar analytics SDK (com.apsalar.sdk.Apsalar): only the members TrackerGameOriginal
 * and nativerpg call. It keeps the session state and the events of the running session in memory and
 * sends nothing.
 */
package com.apsalar.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Apsalar {
    private static String apiKey;
    private static boolean active;
    private static final List<String> events = new ArrayList<String>();

    public static synchronized void startSession(Context context, String key, String secret) {
        apiKey = key;
        active = true;
        events.clear();
    }

    public static void restartSession(Context context, String key, String secret) {
        startSession(context, key, secret);
    }

    public static synchronized void restartSession() {
        active = apiKey != null;
    }

    public static synchronized void endSession() {
        active = false;
    }

    /** The stand-in sends no heartbeats. */
    public static void enableHeartbeat(boolean enable) {
    }

    public static synchronized void event(String name, JSONObject attributes) {
        if (active) {
            events.add(name + " " + attributes);
        }
    }

    /** An event with name/value pairs given in turn. */
    public static synchronized void event(String name, Object... pairs) {
        JSONObject attributes = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                attributes.put(String.valueOf(pairs[i]), pairs[i + 1]);
            }
        } catch (org.json.JSONException e) {
            return;
        }
        event(name, attributes);
    }

    /** The events of the running session, oldest first: the name, a space and the attributes. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    public static synchronized void unregisterApsalarReceiver() {
        active = false;
    }
}
