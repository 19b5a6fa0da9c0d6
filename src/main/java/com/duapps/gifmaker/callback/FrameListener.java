package com.duapps.gifmaker.callback;

import android.graphics.Bitmap;

/**
 * Receives captured frames as bitmaps with times, plus start, stop and error events.
 */
public interface FrameListener {

    void onStart();
    
    void onError(int errorCode, int method_id, String message);

    void onFrame(Bitmap bitmap, long nowTime);

    void onStop();
}
