package com.briromex.base.log;

import android.util.Log;

import java.util.Locale;

/**
 * The app's one logger. Every part of the app logs through it, under the names its files grew up
 * with: each name maps onto one Android log level. Calls with a single message log under the tag
 * given to {@link #init(String)}; calls with a tag log under that tag.
 */
public class Logger {
    private static String defaultTag = "GIFMaker";

    /**
     * Sets the tag for calls that give none. GIFMakerApp calls it first thing on start.
     */
    public static void init(String tag) {
        defaultTag = tag;
    }

    // Verbose and debug level.

    public static void d(String msg) {
        Log.d(defaultTag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(defaultTag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, Throwable throwable) {
        Log.d(tag, "", throwable);
    }

    public static void debug(String tag, String msg, Throwable throwable) {
        Log.d(tag, msg, throwable);
    }

    public static void debugError(String tag, Throwable throwable) {
        Log.d(tag, "", throwable);
    }

    public static void logDebug(String msg) {
        Log.d(defaultTag, msg);
    }

    public static void log(String msg) {
        Log.d(defaultTag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, Throwable throwable) {
        Log.d(tag, "", throwable);
    }

    public static void log(String tag, String msg, Throwable throwable) {
        Log.d(tag, msg, throwable);
    }

    /**
     * Logs a formatted message under the simple name of the class; level is an android.util.Log
     * priority (2 is verbose).
     */
    public static void log(Class<?> source, int level, String format, Object... args) {
        Log.println(level, source.getSimpleName(), String.format(Locale.US, format, args));
    }

    public static void logMessage(String msg) {
        Log.d(defaultTag, msg);
    }

    public static void logMessage(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Echoes a stats event to the log, as the reporters send it.
     */
    public static void logEvent(String category, String action, String label, String value) {
        Log.d(defaultTag, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    // Info level.

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String msg) {
        Log.i(defaultTag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    // Warning level.

    public static void w(String msg) {
        Log.w(defaultTag, msg);
    }

    public static void warn(String msg) {
        Log.w(defaultTag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logWarning(String msg) {
        Log.w(defaultTag, msg);
    }

    public static void reportProblem(String msg) {
        Log.w(defaultTag, msg);
    }

    // Error level.

    public static void e(String msg) {
        Log.e(defaultTag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void error(String msg) {
        Log.e(defaultTag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void exception(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void printError(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void logFailure(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void logThrowable(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void logError(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void logException(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void logException(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    public static void fatal(String msg) {
        Log.wtf(defaultTag, msg);
    }
}
