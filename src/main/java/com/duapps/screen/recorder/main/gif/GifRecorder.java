/*
 * Mirrors the screen into a ScreenImageReader surface through a MediaProjection virtual display,
 * so frames can be captured for GIFs. setSize, setFrameInterval, setCropTop and setListener
 * forward settings to the reader. startCapture asks the reader for a surface and, once it is
 * ready, builds the virtual display at the stored size and the real display's density. stop
 * releases the display on the calling thread, then stops the reader on a background thread.
 * setSize should come before startCapture, since width and height start at -1 and are passed to
 * createVirtualDisplay as they are.
 */
package com.duapps.screen.recorder.main.gif;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.duapps.screen.recorder.main.recorder.permission.RecordPermissionManager;
import com.briromex.base.thread.BackgroundExecutor;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GifRecorder {
    private Context context;
    private VirtualDisplay virtualDisplay;
    private ScreenImageReader imageReader;
    /**
     * -1 marks a size not yet set; setSize replaces both values together.
     */
    private int width = -1;
    private int height = -1;
    private int densityDpi;

    public GifRecorder(Context context) {
        this.context = context;
        imageReader = new ScreenImageReader(context);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        densityDpi = metrics.densityDpi;
    }

    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    public void startCapture() {
        imageReader.start(new ScreenImageReader.SurfaceCallback() {
            @Override
            public void onSurfaceReady(Surface surface) {
                // Without a held projection no display is created, so nothing is mirrored into the
                // surface.
                if (RecordPermissionManager.hasProjection()) {
                    // A repeated surface callback releases the earlier display before a new one
                    // replaces it, so only one display feeds the reader.
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    MediaProjection projection = RecordPermissionManager.getProjectionHolder(context).projection;
                    virtualDisplay = projection.createVirtualDisplay(
                            "GIFDisplay",
                            width, height,
                            densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            surface,
                            null,
                            null);
                }
            }
        });
    }

    public void setFrameInterval(int intervalMs) {
        imageReader.setFrameInterval(intervalMs);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        imageReader.setSize(width, height);
    }

    public void setListener(ScreenImageReader.ImageCallback listener, Handler handler) {
        imageReader.setListener(listener, handler);
    }

    public void stop() {
        // The display is released synchronously before the reader's stop is queued, so mirroring
        // into the surface ends first.
        releaseVirtualDisplay();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                imageReader.stop();
            }
        });
    }


    public void setCropTop(int cropTop) {
        imageReader.setCropTop(cropTop);
    }
}
