package com.alvarex.iplclient.utils;

/**
 * Process-wide switches of the install-reporting client, set from IPLLib.InitParameter when the
 * app starts.
 */
public class Flag {
    /** Logs the client's steps when true. */
    public static boolean DEBUG_LOG = false;

    /** The server environment reports go to, e.g. "prod". */
    public static String ENV = "prod";

    /** Whether a deep link is fetched through the Facebook SDK. */
    public static boolean ENABLE_FACEBOOK = false;
}
