package com.duapps.ad.error;

/**
 * The message an ad load reports for this error.
 */
public class ParseError {
    public static String message() {
        return "Failed to parse the response";
    }
}
