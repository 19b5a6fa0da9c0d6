/*
 * Sends screen views, timing hits and events to Google Analytics through one shared tracker
 * created lazily from an XML config. Each public send first makes sure the tracker exists on the
 * calling thread, then builds and sends the hit on a background executor. It locks on the tracker
 * around each send, so hits from concurrent tasks do not interleave. sendDau and sendAlive are
 * fixed "base" events, and sendAlive is marked non-interactive.
 */
package com.duapps.gifmaker.util;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.briromex.base.thread.BackgroundExecutor;

import java.util.Map;

public class AnalyticsTracker {
    private static com.google.android.gms.analytics.Tracker tracker = null;

    /**
     * synchronized, so concurrent first calls still create only one tracker. Dry run is turned
     * off, so hits are actually dispatched.
     */
    public static synchronized void ensureTracker() {
        if (tracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance((Context) GIFMakerApp.getInstance());
            analytics.setDryRun(false);
            tracker = analytics.newTracker(R.xml.ga_tracker);
        }
    }

    public static void sendScreen(final String screenName) {
        ensureTracker();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Setting, sending and clearing the screen name under one lock stops another
                // task's hit from carrying this screen name.
                synchronized (tracker) {
                    tracker.setScreenName(screenName);
                    Map<String, String> map = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build();
                    tracker.send(map);
                    tracker.setScreenName((String) null);
                }
            }
        });
    }

    /**
     * Despite its name, this builds a timing hit. action becomes the timing variable and value the
     * timing value, the hit is always non-interactive, and a null or empty label is left out.
     */
    public static void sendEventValue(final String category, final String action, final String label, final long value) {
        ensureTracker();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                com.google.android.gms.analytics.HitBuilders.TimingBuilder event = new com.google.android.gms.analytics.HitBuilders.TimingBuilder();
                event.setCategory(category);
                event.setValue(value);
                event.setVariable(action);
                event.setNonInteraction(true);
                if (!TextUtils.isEmpty(label)) {
                    event.setLabel(label);
                }
                synchronized (tracker) {
                    tracker.send(event.build());
                }
            }
        });
    }

    public static void sendEvent(String category, String action, String label, final Long value) {
        // Routes to sendEventWithFlag with nonInteraction false, so these events count as user
        // interaction.
        sendEventWithFlag(category, action, label, value, false);
    }

    public static void sendEventWithFlag(final String category, final String action, final String label, final Long value, final boolean nonInteraction) {
        ensureTracker();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                com.google.android.gms.analytics.HitBuilders.EventBuilder event = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                event.setCategory(category);
                event.setAction(action);
                if (!TextUtils.isEmpty(label)) {
                    event.setLabel(label);
                }
                // A null value sends the event without a value, as sendDau and sendAlive do.
                if (value != null) {
                    event.setValue(value.longValue());
                }
                event.setNonInteraction(nonInteraction);
                synchronized (tracker) {
                    tracker.send(event.build());
                }
            }
        });
    }

    public static void sendDau() {
        sendEvent("base", "dau", null, null);
    }

    public static void sendAlive() {
        sendEventWithFlag("base", "alive", null, null, true);
    }
}
