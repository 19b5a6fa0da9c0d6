package com.daldato.sdk.base;

/**
 * Debug switches of the notify module, set from the app's Builder in NotifyUi.init.
 */
public class DebugConfig {
    /** Extra debug output from the notify views. */
    public static boolean DEBUG = false;

    /** Logs the module's file and config steps. */
    public static boolean logEnabled = false;

    /** Short intervals for trying out config updates. */
    public static boolean debugMode = false;
}
