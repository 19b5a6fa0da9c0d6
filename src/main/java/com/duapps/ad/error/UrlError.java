package com.duapps.ad.error;

/**
 * The message an ad load reports for this error.
 */
public class UrlError {
    public static String message() {
        return "Bad request URL";
    }
}
