/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves.
 * Only the members the app calls; trackers keep their hits in memory and send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;
    private final Logger mLogger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    /** The configuration resource is not read: nothing is sent anywhere. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
