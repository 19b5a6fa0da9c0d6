package com.duapps.gifmaker.callback;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;

/**
 * Receives captured frames as bitmaps with times, plus start, open and stop events.
 */
public interface FrameListener {

    void onStart();
    
    /**
     * Opens the output: a GIF of width x height at the path given. Frames and
     * onStop are only valid after it.
     *
     * @throws FileNotFoundException when the output cannot be opened
     */
    void open(int outWidth, int outHeight, String outputPath) throws FileNotFoundException;

    void onFrame(Bitmap bitmap, long millisPerFrame);

    void onStop();
}
