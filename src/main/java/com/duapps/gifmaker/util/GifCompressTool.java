/*
 * Shrinks a GIF so it fits a byte limit, usually one looked up per target app package. A file
 * already under the limit is copied unchanged. Otherwise one scale factor is derived from the size
 * ratio, and each frame is decoded at full size, scaled down and passed to an encoder writing the
 * destination. A cancel flag set from another thread is polled before and during the frame loop.
 */
package com.duapps.gifmaker.util;

import android.graphics.Bitmap;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.encoder.BasicEncoder;
import com.duapps.screen.recorder.utils.ExifHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

public class GifCompressTool {

    // Size limits in bytes per target app package.
    private static Map<String, Long> sizeLimits = new HashMap<>();

    static {
        sizeLimits.put("com.tencent.mm", 5 * 1024 * 1024L);
        sizeLimits.put("com.twitter.android", 5 * 1024 * 1024L);
        sizeLimits.put("jp.naver.line.android", 20 * 1024 * 1024L);
    }

    /**
     * Set by cancel() and never cleared, so once cancelled, every later compressGif call on this
     * instance stops before encoding any frame.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    // Correction applied to the area-based scale, depending on how far the file exceeds the limit.
    private float scaleFactor(double x) {
        // Only called with x of at least 1, so log(x) is non-negative and the result shrinks as x
        // grows; for x = 2 it gives sqrt(0.6813) * 0.92, about 0.759.
        return (float) Math.sqrt(-0.093F * Math.log(x) + 0.7458F) * 0.92F;
    }

    public static long getSizeLimit(String appPkg) {
        // Unknown packages get Long.MAX_VALUE, so exceedsSizeLimit is false for them.
        return sizeLimits.containsKey(appPkg) ? sizeLimits.get(appPkg) : Long.MAX_VALUE;
    }

    private static void copyFile(File src, File dist) throws IOException {
        FileChannel src_channel = null;
        FileChannel dist_channel = null;
        try {
            src_channel = new FileInputStream(src).getChannel();
            dist_channel = new FileOutputStream(dist).getChannel();
            dist_channel.transferFrom(src_channel, 0, src_channel.size());
        } finally {
            if (src_channel != null) {
                src_channel.close();
            }
            if (dist_channel != null) {
                dist_channel.close();
            }
        }
    }

    public static boolean exceedsSizeLimit(File gif, String packageName) {
        long sizeLimit = getSizeLimit(packageName);
        // Uses >= to match compressGif, which copies only when the length is strictly below the
        // limit.
        return gif.length() >= sizeLimit;
    }

    public void cancel() {
        cancelled.set(true);
    }

    public void compressGif(File src, File dest, long size_limit, ProgressListener progressListener) {
        // A copy failure is only logged and sends no progress at all.
        if (src.length() < size_limit) {
            Logger.d(src.length() + " less then " + size_limit);
            try {
                copyFile(src, dest);
                progressListener.onProgress(100, 100);
            } catch (IOException e) {
                Logger.e("GifCompressTool", e);
            }
        } else {
            double ratio = src.length();
            double sratio = src.length() / (size_limit * 1.0);
            // The side scale is sqrt(limit/size), so area shrinks with the byte ratio, then it is
            // corrected by scaleFactor. A 10 MB file with a 5 MB limit gives sqrt(0.5) * 0.759,
            // about 0.537, so a width of 480 becomes ceil(257.8) = 258.
            float minFactor = (float) Math.sqrt(size_limit / ratio) * scaleFactor(sratio);

            GifDecoder gifDecoder = null;
            try {
                FrameListener frameListener = new BasicEncoder(6, 7, 6);
                gifDecoder = new GifDecoder(new InputSource.FileSource(src));

                int origWidth = gifDecoder.getWidth();
                int origHeight = gifDecoder.getHeight();

                int smallWidth = (int) Math.ceil(origWidth * minFactor);
                int smallHeight = (int) Math.ceil(origHeight * minFactor);

                frameListener.open(smallWidth, smallHeight, dest.getAbsolutePath());

                // One full-size buffer is reused; seekToFrame renders each frame into it.
                Bitmap origFrame = Bitmap.createBitmap(origWidth, origHeight, Bitmap.Config.ARGB_8888);

                if (!cancelled.get()) {
                    int frameCount = gifDecoder.getNumberOfFrames();

                    for (int i = 0; i < frameCount; i++) {
                        // A cancel mid-loop stops the encoder and deletes the partial file,
                        // skipping the final progress call.
                        if (cancelled.get()) {
                            origFrame.recycle();
                            frameListener.onStop();
                            ExifHelper.deleteFile(dest);
                            return;
                        }
                        // Reports i before frame i is encoded; completion (frameCount of
                        // frameCount) is reported only after onStop.
                        progressListener.onProgress(i, frameCount);

                        gifDecoder.seekToFrame(i, origFrame);
                        Bitmap rescaledFrame = Bitmap.createScaledBitmap(origFrame, smallWidth, smallHeight, false);
                        frameListener.onFrame(rescaledFrame, gifDecoder.getFrameDuration(i));
                        // Recycled right after onFrame returns, so the encoder must not keep the
                        // bitmap.
                        rescaledFrame.recycle();
                    }

                    frameListener.onStop();
                    origFrame.recycle();
                    progressListener.onProgress(frameCount, frameCount);
                } else {
                    origFrame.recycle();
                    frameListener.onStop();
                    ExifHelper.deleteFile(dest);
                }
            } catch (IOException e) {
                Logger.e("GifCompressTool", e);
            } finally {
                if (gifDecoder != null) {
                    // Releases the decoder on every path, including cancel returns and I/O errors.
                    gifDecoder.recycle();
                }
            }
        }
    }
}
