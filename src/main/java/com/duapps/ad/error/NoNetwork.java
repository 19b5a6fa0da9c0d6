package com.duapps.ad.error;

/**
 * The message an ad load reports for this error.
 */
public class NoNetwork {
    public static String message() {
        return "No network";
    }
}
