package com.duapps.screen.recorder.utils;

import java.util.Locale;

/**
 * Formats times in milliseconds as clock labels ("01:05", "1:02:03", "01:05.3").
 */
public class TimeFormatter {
    private static final long HOUR_MS = 60 * 60 * 1000L;

    private TimeFormatter() {
    }

    /**
     * A duration label: "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(long ms) {
        return formatClock(ms, ms >= HOUR_MS, false);
    }

    /**
     * A time inside a range of maxMs, with tenths of a second: "mm:ss.t", or "h:mm:ss.t" when
     * the range reaches an hour, so that every label of one range has the same form.
     */
    public static String format(long ms, long maxMs) {
        return formatClock(ms, maxMs >= HOUR_MS, true);
    }

    private static String formatClock(long ms, boolean withHours, boolean withTenths) {
        long value = Math.max(ms, 0);
        long hours = value / HOUR_MS;
        long minutes = value / 60000 % 60;
        long seconds = value / 1000 % 60;
        long tenths = value / 100 % 10;
        String clock;
        if (withHours) {
            clock = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            // Without an hour field the minutes keep counting past 59.
            clock = String.format(Locale.US, "%02d:%02d", value / 60000, seconds);
        }
        return withTenths ? clock + "." + tenths : clock;
    }
}
