package com.duapps.gifmaker.autoemoji.manager;

/**
 * Result of sending a GIF into a chat: onSuccess when the send has started, onCancel when the send
 * flow has finished, onError with a reason when it can't start or fails.
 */
public interface ResultCallback {
    void onSuccess();

    void onError(String reason);

    void onCancel();
}
