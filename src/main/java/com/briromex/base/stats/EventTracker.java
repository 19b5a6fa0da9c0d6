package com.briromex.base.stats;

import com.duapps.gifmaker.util.AnalyticsTracker;

/**
 * Sends the base library's events and timings through the app's analytics tracker.
 */
public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * A null or empty label is left off the event.
     */
    public void trackEvent(String category, String action, String label) {
        AnalyticsTracker.sendEvent(category, action, label, null);
    }

    /**
     * Sends a timing of the given length under the category, named by name.
     */
    public void reportTiming(String category, String name, long millis) {
        AnalyticsTracker.sendEventValue(category, name, null, millis);
    }
}
