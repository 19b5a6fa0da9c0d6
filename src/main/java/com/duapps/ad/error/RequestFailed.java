package com.duapps.ad.error;

/**
 * The message an ad load reports for this error.
 */
public class RequestFailed {
    public static String message() {
        return "Request failed";
    }
}
