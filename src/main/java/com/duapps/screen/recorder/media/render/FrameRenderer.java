package com.duapps.screen.recorder.media.render;

import android.graphics.Bitmap;
import android.view.Surface;

/**
 * Something a video decoder renders into, and from which each decoded frame can be read back as
 * a bitmap.
 */
public interface FrameRenderer {

    /**
     * The surface to hand to the decoder.
     */
    Surface getSurface();

    /**
     * Waits for the next frame rendered to the surface and returns it as a new bitmap, drawn for
     * the presentation time ptsUs (microseconds). Returns null when no frame arrives in time.
     */
    Bitmap getBitmap(long ptsUs);

    void release();
}
