/*
 * Tests timestamps against an optional inclusive range held as a Pair. A null range means no
 * limit: every pts is in range, none is above it, and the lower bound is 0.
 */
package com.duapps.screen.recorder.codec;

import android.util.Pair;

public class TimeRangeUtil {

    public static boolean isAboveUpperBound(long pts, Pair<Long, Long> timeRange) {
        return timeRange != null && pts > timeRange.second;
    }

    public static boolean isInRange(long pts, Pair<Long, Long> timeRange) {
        return timeRange == null ? true :
            pts >= timeRange.first && pts <= timeRange.second;
    }

    public static long getLowerBound(Pair<Long, Long> timeRange) {
        return timeRange == null ? 0 : timeRange.first;
    }
}
