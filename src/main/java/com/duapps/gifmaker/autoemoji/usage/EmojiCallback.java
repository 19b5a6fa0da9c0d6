package com.duapps.gifmaker.autoemoji.usage;

/**
 * Receives the result of an asynchronous emoji, file or font request: either the data or an error
 * message.
 */
public interface EmojiCallback<T> {
    void deliver(T data);

    void deliverError(String error);
}
