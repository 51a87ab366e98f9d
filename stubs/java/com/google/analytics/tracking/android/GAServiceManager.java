/*
 * Stand-in for Google Analytics v3's GAServiceManager: it keeps every hit the trackers send, where a test
 * can read them. Dispatching sends nothing (the stand-in has no analytics server to send them to).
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

    public void dispatchLocalHits() {
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
