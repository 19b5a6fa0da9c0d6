package com.duapps.screen.recorder.encoder.background.target;

import android.graphics.Bitmap;

import com.duapps.screen.recorder.media.encoder.video.background.BackgroundFrame;

/**
 * Builds the GL target that matches a background frame's source type.
 */
public class BackgroundTargetFactory {

    /**
     * Returns a target set up with frame, or null when the frame or its source is missing or of
     * an unknown type.
     */
    @SuppressWarnings("unchecked")
    public static BackgroundTarget create(BackgroundFrame frame) {
        if (frame == null || frame.src == null) {
            return null;
        }
        BackgroundTarget target;
        if (frame.src instanceof Bitmap) {
            target = new BitmapBackgroundTarget();
        } else if (frame.src instanceof String) {
            target = new FilePathBackgroundTarget();
        } else if (frame.src instanceof Integer) {
            target = new ResourceBackgroundTarget();
        } else {
            return null;
        }
        target.setConfig(frame);
        return target;
    }
}
