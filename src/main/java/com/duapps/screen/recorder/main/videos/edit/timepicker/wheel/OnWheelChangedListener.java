package com.duapps.screen.recorder.main.videos.edit.timepicker.wheel;

/**
 * Told when a wheel's current item changes.
 */
public interface OnWheelChangedListener {
    /**
     * @param wheel the wheel whose item changed
     * @param oldValue index of the old current item
     * @param newValue index of the new current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
