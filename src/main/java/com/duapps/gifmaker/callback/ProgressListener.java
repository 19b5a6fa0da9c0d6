package com.duapps.gifmaker.callback;

/**
 * Receives the progress of a long job (GIF compression, encoding, decoding into a frame source) as
 * a count of the work done so far out of a total.
 */
public interface ProgressListener {

    void onProgress(int current, int total);
}
