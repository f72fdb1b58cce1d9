/*
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics in this folder): every hit it is
 * sent, with the current screen name, is kept in memory and sent nowhere.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> mHits = new ArrayList<>();
    private String mScreenName;

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<>(hit);
        if (mScreenName != null) kept.put("&cd", mScreenName);
        mHits.add(kept);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(mHits);
    }
}
