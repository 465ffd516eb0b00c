// Stand-in for Tracker of Google Play services analytics (not served here): every hit sent is
// kept (with the tracking id and the screen name set at the time) and logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("trackingId", trackingId);
        if (screenName != null) {
            hit.put("screen", screenName);
        }
        synchronized (hits) {
            hits.add(hit);
        }
        Log.i("Tracker", "hit " + hit);
    }

    /** Stand-in only: the hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
        }
    }
}
