package com.duapps.ad.base;

import com.briromex.base.log.Logger;

/**
 * The ad SDK's log calls, written through the app's Logger.
 */
public class ToolboxLog {
    public static void logDebug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void logDebugWithError(String tag, String msg, Throwable throwable) {
        Logger.debug(tag, msg, throwable);
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        Logger.logError(tag, msg, throwable);
    }
}
