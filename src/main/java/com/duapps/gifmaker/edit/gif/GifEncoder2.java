package com.duapps.gifmaker.edit.gif;

import android.graphics.Bitmap;

import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.convert.GifConverter;
import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.encoder.BasicEncoder;
import com.duapps.gifmaker.source.FrameSource;
import com.briromex.base.log.Logger;

import java.io.FileNotFoundException;

public class GifEncoder2 implements GifConverter {

    private final int fps;

    public GifEncoder2(int fps) {
        this.fps = fps;
    }

    @Override
    public void encode(FrameSource timeInfo, String outputPath, ProgressListener listener) {
        // Frame count including frame 0; fps 10 over 2500 ms gives 26 frames.
        final int gifDuration = (int) (fps * timeInfo.getDuration() / 1000L) + 1;
        FrameListener listener1 = new BasicEncoder();
        Bitmap first = timeInfo.getFrame(0L, true).getBitmap();
        try {
            // Called with the first frame's size before any frame is written.
            listener1.onError(first.getWidth(), first.getHeight(), outputPath);
        } catch (FileNotFoundException e) {
            Logger.log("gif_encoder", "no file", e);
            return;
        } finally {
            first.recycle();
        }
        // Extra 100 keeps progress below max until the final call.
        final int max = gifDuration + 100;
        // Truncated; fps 30 gives 33 ms, which also spaces the sample times.
        final int delay = (int) (1000f / fps);
        for (int i = 0; i < gifDuration; ++i) {
            listener.onProgress(i, max);
            Bitmap grab = timeInfo.getFrame(i * delay, true).getBitmap();

            listener1.onFrame(grab, (int) (delay));
            grab.recycle();
        }

        listener1.onStop();
        listener.onProgress(max, max);
    }
}
