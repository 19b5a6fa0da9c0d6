package com.duapps.screen.recorder.media.encoder.video.background;

/**
 * Supplies the background to draw at a given time.
 */
public interface BackgroundProvider {

    /**
     * Returns the background for timeUs, or null when there is none.
     */
    BackgroundFrame getFrame(long timeUs);
}
