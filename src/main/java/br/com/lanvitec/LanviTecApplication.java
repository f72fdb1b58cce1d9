/*
 * Application subclass that stores the application context in a static field when the process
 * starts, and lazily creates Google Analytics trackers, caching one per TrackerName in a map.
 * getAppContext returns null until onCreate has run.
 */
package br.com.lanvitec;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class LanviTecApplication extends MultiDexApplication {
    public static int GENERAL_TRACKER = 0;
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.

    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private static final String PROPERTY_ID = "UA-XXXXX-Y";
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        LanviTecApplication.context = getApplicationContext();
    }

    /**
     * Synchronized so that two threads asking for the same name cannot both create a tracker.
     * Every name is built from the same app_tracker XML config, and advertising id collection is
     * turned on for each.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker t = analytics.newTracker(R.xml.app_tracker);
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    public static Context getAppContext() {
        return LanviTecApplication.context;
    }
}
