package com.duapps.ad.base;

/**
 * Told how one ad load goes: it started, it gave a result with its HTTP status, or it failed with
 * an error code and message.
 */
public interface AdLoadListener<T> {
    void onStart();

    void onLoaded(int status, T result);

    void onError(int errorCode, String message);
}
