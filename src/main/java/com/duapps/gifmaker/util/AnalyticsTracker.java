package com.duapps.gifmaker.util;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.briromex.base.thread.BackgroundExecutor;

import java.util.Map;

public class AnalyticsTracker {
    private static com.google.android.gms.analytics.g tracker = null;

    /**
     * Builds the tracker once, from R.xml.ga_tracker. The method is synchronized so concurrent
     * first calls create only one.
     */
    public static synchronized void ensureTracker() {
        if (tracker == null) {
            com.google.android.gms.analytics.c analytics = com.google.android.gms.analytics.c.a((Context) GIFMakerApp.getInstance());
            analytics.a(false);
            tracker = analytics.a(R.xml.ga_tracker);
        }
    }

    /**
     * ensureTracker runs on the caller's thread. The send itself runs on a BackgroundExecutor
     * thread.
     */
    public static void sendScreen(final String screenName) {
        ensureTracker();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // These three calls hold one lock, so no other send on the tracker can fall
                // between them.
                synchronized (tracker) {
                    tracker.a(screenName);
                    Map<String, String> map = new com.google.android.gms.analytics.d.d_2().a();
                    tracker.a(map);
                    tracker.a((String) null);
                }
            }
        });
    }

    public static void sendEventValue(final String category, final String action, final String label, final long value) {
        ensureTracker();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                com.google.android.gms.analytics.d.e event = new com.google.android.gms.analytics.d.e();
                event.b(category);
                event.a(value);
                event.a(action);
                event.b(true);
                // An empty or null label is left off the event.
                if (!TextUtils.isEmpty(label)) {
                    event.c(label);
                }
                synchronized (tracker) {
                    tracker.a(event.a());
                }
            }
        });
    }

    public static void sendEvent(String category, String action, String label, final Long value) {
        sendEventWithFlag(category, action, label, value, false);
    }

    /**
     * Every send shares the tracker lock, so concurrent background sends are serialized.
     */
    public static void sendEventWithFlag(final String category, final String action, final String label, final Long value, final boolean nonInteraction) {
        ensureTracker();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                com.google.android.gms.analytics.d.a_2 event = new com.google.android.gms.analytics.d.a_2();
                event.a(category);
                event.b(action);
                if (!TextUtils.isEmpty(label)) {
                    event.c(label);
                }
                // A null value is left off, not sent as 0.
                if (value != null) {
                    event.a(value.longValue());
                }
                event.b(nonInteraction);
                synchronized (tracker) {
                    tracker.a(event.a());
                }
            }
        });
    }

    public static void sendDau() {
        // Interactive event with no label or value.
        sendEvent("base", "dau", null, null);
    }

    public static void sendAlive() {
        // Same as sendDau but flagged as non-interaction.
        sendEventWithFlag("base", "alive", null, null, true);
    }
}
