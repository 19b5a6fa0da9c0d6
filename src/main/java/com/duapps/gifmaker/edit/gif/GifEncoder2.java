/*
 * Writes a GIF by grabbing source frames at a fixed interval from time zero and passing each to a
 * new writer at the output path, blocking until every frame is written.
 */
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
    public void encode(FrameSource source, String outputPath, ProgressListener listener) {
        // One frame per interval plus one for time zero: 10 fps over 2500 ms gives 26 frames.
        final int frameCount = (int) (fps * source.getDuration() / 1000L) + 1;
        FrameListener gifWriter = new BasicEncoder();
        // The first frame only sizes the writer and is recycled even when open fails.
        Bitmap first = source.getFrame(0L, true).getBitmap();
        try {
            gifWriter.open(first.getWidth(), first.getHeight(), outputPath);
        } catch (FileNotFoundException e) {
            Logger.log("gif_encoder", "no file", e);
            return;
        } finally {
            first.recycle();
        }
        // The extra 100 keeps reported progress short of the maximum until onStop has run.
        final int max = frameCount + 100;
        // Truncated to whole milliseconds: 30 fps gives 33, so frame i is taken at i * 33 ms.
        final int delay = (int) (1000f / fps);
        for (int i = 0; i < frameCount; ++i) {
            listener.onProgress(i, max);
            Bitmap grab = source.getFrame(i * delay, true).getBitmap();

            gifWriter.onFrame(grab, delay);
            grab.recycle();
        }

        gifWriter.onStop();
        listener.onProgress(max, max);
    }
}
