package com.duapps.ad;

/**
 * An ad load error: a code and a message.
 */
public class AdErrorCodes {
    public static final AdErrorCodes NETWORK_ERROR = new AdErrorCodes(1000, "Network Error");
    public static final AdErrorCodes INTERNAL_ERROR = new AdErrorCodes(3001, "Internal Error");

    private final int errorCode;
    private final String errorMessage;

    public AdErrorCodes(int errorCode, String errorMessage) {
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
