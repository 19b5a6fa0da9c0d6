package com.duapps.gifmaker.autoemoji.manager;

/**
 * Result of sending a GIF into a chat: onStarted when the send has started, onFinished when the
 * send flow has finished, onError with a reason when it can't start or fails.
 */
public interface ResultCallback {
    void onStarted();

    void onError(String reason);

    void onFinished();
}
