package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (Google Play services), which sends hits to Google's servers and
 * is not served from a public registry. It makes trackers that keep their hits in memory.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
    }

    /**
     * Makes a tracker for the tracker settings file (an XML resource id).
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
