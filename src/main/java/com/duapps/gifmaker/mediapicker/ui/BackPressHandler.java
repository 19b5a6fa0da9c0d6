package com.duapps.gifmaker.mediapicker.ui;

/**
 * Handler of back press events.
 */
public interface BackPressHandler {
    /**
     * Handle back press event.
     */
    boolean handleBackPress();
}
