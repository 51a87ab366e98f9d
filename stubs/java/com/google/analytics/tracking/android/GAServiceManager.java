/*
 * Stand-in for Google Analytics v3's GAServiceManager: the queue of hits. Dispatching empties it
 * (the stand-in has no analytics server to send them to).
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GAServiceManager {
    private static final GAServiceManager instance = new GAServiceManager();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public static GAServiceManager getInstance() {
        return instance;
    }

    synchronized void queue(Map<String, String> hit) {
        hits.add(hit);
    }

    public synchronized void dispatchLocalHits() {
        hits.clear();
    }
}
