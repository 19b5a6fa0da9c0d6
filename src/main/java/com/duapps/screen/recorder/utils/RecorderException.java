/*
 * Checked exception that carries only a message and has no cause constructor.
 */
package com.duapps.screen.recorder.utils;

public class RecorderException extends Exception {
    public RecorderException(String message) {
        super(message);
    }
}
