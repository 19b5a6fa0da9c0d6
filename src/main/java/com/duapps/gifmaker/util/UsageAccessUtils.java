package com.duapps.gifmaker.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.briromex.base.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UsageAccessUtils {

    private static UsageStatsManager usageStatsManager;

    /**
     * duration is in milliseconds and counts back from the current time.
     */
    public static List<String> getRecentForegroundPackages(Context context, int duration){
        long end = System.currentTimeMillis();
        long start = end - duration;
        return getForegroundPackages(context, start, end);
    }


    /**
     * Returns the package of every MOVE_TO_FOREGROUND event in the range, in event order.
     * Duplicates are kept, and other event types are only logged.
     */
    public static List<String> getForegroundPackages(Context context, long start, long end) {
        ensureUsageStatsManager(context);
        UsageEvents events = usageStatsManager.queryEvents(start, end);
        // A single Event instance is reused and refilled by each getNextEvent call.
        UsageEvents.Event event = new UsageEvents.Event();
        List<String> foregroundPkgs = new ArrayList<>();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int eventType = event.getEventType();
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foregroundPkgs.add(event.getPackageName());
            }
            Logger.debug("UsageAccessUtils", "event type:" + eventType + ", package:" + event.getPackageName()
            + ", className:" + event.getClassName() + ",timeStamp: " + new Date(event.getTimeStamp()).toGMTString());
        }
        return foregroundPkgs;
    }

    /**
     * Returns false whenever the check throws, so any failure reads as no access.
     */
    public static boolean hasUsageAccess(Context context) {
        boolean hasUsageAccess = false;
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // Only MODE_ALLOWED counts. Any other mode, including the default, returns false.
            int mode = manager.checkOpNoThrow("android:get_usage_stats", Process.myUid(), context.getPackageName());
            hasUsageAccess = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return hasUsageAccess;
    }


    /**
     * Same scan as getForegroundPackages, but it collects activity class names.
     */
    public static List<String> getRecentForegroundClasses(Context context, int duration){
        ensureUsageStatsManager(context);
        long end = System.currentTimeMillis();
        long start = end - duration;
        UsageEvents events = usageStatsManager.queryEvents(start, end);
        UsageEvents.Event event = new UsageEvents.Event();
        List<String> foregroundClasses = new ArrayList<>();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int eventType = event.getEventType();
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foregroundClasses.add(event.getClassName());
            }
            Logger.debug("UsageAccessUtils", "event type:" + eventType + ", package:" + event.getPackageName()
                    + ", className:" + event.getClassName() + ",timeStamp: " + new Date(event.getTimeStamp()).toGMTString());
        }
        return foregroundClasses;

    }

    /**
     * The manager is cached statically after the first call and taken from the application
     * context.
     */
    private static void ensureUsageStatsManager(Context context) {
        if (usageStatsManager == null) {
            usageStatsManager = (UsageStatsManager) context.getApplicationContext()
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            if (!hasUsageAccess(context)) {
            }
        }
    }
}
