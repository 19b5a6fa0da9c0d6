package com.duapps.screen.recorder.codec;

/**
 * Takes back a {@link MediaBuffer} that a decoder or encoder handed out, so the codec buffer
 * behind it can be reused.
 */
public interface FrameReleaser {

    /**
     * @param frame  the buffer being returned
     * @param render true to render the frame to the codec's output surface before freeing it
     */
    void releaseOutputFrame(MediaBuffer frame, boolean render);
}
