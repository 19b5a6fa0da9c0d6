package com.duapps.ad.base;

/**
 * The user agent sent with online-wall requests: the system's HTTP agent.
 */
public class AdUserAgent {
    public static String userAgent = System.getProperty("http.agent", "");
}
