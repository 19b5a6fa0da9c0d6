// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served by any
// package registry. It only lets the project's ad code run: this network never has an ad to give.
package com.facebook.ads;

/**
 * Why a load gave no ad: a code and a message.
 */
public class AdError {
    /** The only answer this stand-in gives: the network has no ad for the placement. */
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
