package com.duapps.gifmaker.decoder;

import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.source.FrameSource;

/**
 * Turns input files (a video, a GIF or a set of pictures) into a FrameSource the editor can play
 * and save.
 */
public interface ImageDecoder {

    /**
     * Blocks until the source is ready.
     *
     * @return the source, or null when the job was cancelled
     * @throws IllegalArgumentException when the input cannot be read or encoded
     */
    FrameSource decode(String[] inputPath, ProgressListener progressListener);

    /**
     * Asks a running decode to stop early.
     */
    void cancel();
}
