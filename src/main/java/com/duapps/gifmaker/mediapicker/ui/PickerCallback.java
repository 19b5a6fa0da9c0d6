package com.duapps.gifmaker.mediapicker.ui;

/**
 * Callback of picker.
 */
public interface PickerCallback {
    /**
     * Neither method passes data, so implementers read the picker state themselves.
     */
    void onReset();

    void onConfirm();
}
