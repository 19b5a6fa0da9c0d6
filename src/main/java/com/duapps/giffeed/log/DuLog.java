/*
 * Wraps android.util.Log so every message goes out under the single tag DuBase, with the caller's
 * tag and the thread name folded into the text. Info and debug output appears only when
 * debugEnabled is true; error always logs.
 */
package com.duapps.giffeed.log;

import android.util.Log;

// This is a log util class. If it is short of functions, please add new functions here.
public class DuLog {
    private static boolean debugEnabled = false;

    private static boolean verboseEnabled = false;

    private static String tag = "DuBase";

    public static void logException(String tag, Exception e) {
        // The full stack trace is logged at error level, so it prints whatever debugEnabled is.
        String stackTrace = Log.getStackTraceString(e);
        error(tag, stackTrace);
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            Log.i(DuLog.tag, formatMessage(tag, msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(DuLog.tag, formatMessage(tag, msg));
        }
    }

    public static void error(String tag, String msg) {
        Log.e(DuLog.tag, formatMessage(tag, msg));
    }

    private static String formatMessage(String tag, String msg) {
        // Called on thread main with tag Util and msg x, this builds {main}[Util] x.
        return new StringBuffer().append("{").append(Thread.currentThread().getName()).append("}").append("[").append(tag).append("] ").append(msg).toString();
    }
}
