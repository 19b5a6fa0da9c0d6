package com.duapps.gifmaker.callback;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;

/**
 * Receives captured frames as bitmaps with times, plus start, stop and error events.
 */
public interface FrameListener {

    void onStart();
    
    /**
     * Despite its name, opens the output: a GIF of width x height at the path given. Frames and
     * onStop are only valid after it.
     *
     * @throws FileNotFoundException when the output cannot be opened
     */
    void onError(int outWidth, int outHeight, String outputPath) throws FileNotFoundException;

    void onFrame(Bitmap bitmap, long millisPerFrame);

    void onStop();
}
