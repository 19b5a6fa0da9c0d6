/*
 * Converts a GIF file into a temporary MP4 by decoding each frame and passing it, with its own
 * frame duration, to a FrameEncoder, then wraps the result as a TempFileFrameSource. Progress
 * comes from the encoder's time callbacks, measured against a frame total estimated from the GIF
 * duration at 25 per second. decode resets the cancelled flag, and cancel from another thread sets
 * it. A cancelled run stops feeding frames and releases the encoded file instead of returning it.
 * One-frame GIFs are read through a separate native decoder.
 */
package com.duapps.gifmaker.decoder;

import android.graphics.Bitmap;

import com.duapps.gifmaker.decoder.ImageDecoder;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.encode.FrameEncoder;
import com.duapps.gifmaker.simplendkgif.GifDecoder;
import com.duapps.gifmaker.source.FrameSource;
import com.duapps.gifmaker.source.TempFileFrameSource;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.duapps.screen.recorder.utils.Size;
import com.duapps.screen.recorder.utils.SizeAdjuster;
import com.briromex.base.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import pl.droidsonroids.gif.InputSource;

public class GifFileDecoder implements ImageDecoder {

    /**
     * Volatile so that a cancel call from another thread is seen by both the frame loop and the
     * check after encoding.
     */
    private volatile boolean cancelled;

    @Override
    public FrameSource decode(String[] inputPath, final ProgressListener progressListener) {
        cancelled = false;


        // Only inputPath[0] is read, and any other length is just logged. An empty array fails on
        // the index below.
        if (inputPath.length != 1) {
            Logger.debug("path size not 1, real is" + inputPath.length);
        }

        pl.droidsonroids.gif.GifDecoder sourceDecoder;
        try {
            sourceDecoder = new pl.droidsonroids.gif.GifDecoder(new InputSource.FileSource(inputPath[0]));
        } catch (IOException e) {
            Logger.error("GIFDecoder", "cant read gif file " + inputPath[0], e);
            Logger.error("GIFDecoder", e);
            throw new IllegalArgumentException(e);
        }


        int originWidth = sourceDecoder.getWidth();
        int originHeight = sourceDecoder.getHeight();

        // Both output dimensions must be at least 10 after SizeAdjuster. The source decoder is
        // recycled before throwing because nothing else holds it yet.
        Size outputSize = SizeAdjuster.adjust(new Size(originWidth, originHeight));
        if (outputSize.getHeight() < 10 || outputSize.getWidth() < 10) {
            sourceDecoder.recycle();
            throw new IllegalArgumentException(String.format(Locale.US,
                    "input file size error!%d %d to %d %d", originWidth, originHeight, outputSize.getWidth(), outputSize.getHeight()));
        }

        final int width = outputSize.getWidth();
        final int height = outputSize.getHeight();


        //make a progress callback
        final int frameTotal = sourceDecoder.getDuration() * 25 / 1000 + 2;
        // The file name comes from the current time. The file is deleted on read failures and,
        // once wrapped, when the returned source is released.
        String outputPath = FileUtil.getPermanentDir() + "/" + System.currentTimeMillis() + ".mp4";
        FrameEncoder encoder = new FrameEncoder(width, height, outputPath);

        // The counter lives in an array so the listener can change it. It stops at frameTotal - 1,
        // where frameTotal = duration * 25 / 1000 + 2. For example, 2000 ms gives 52, so callbacks
        // reach 51/52, and only a successful finish reports 52/52.
        final int[] counter = {0};
        encoder.setTimeListener(new FrameEncoder.TimeListener() {
            @Override
            public void onTimeUpdate(long timeMs, boolean needSet) {

                if (needSet) {
                    Logger.warn("cant exist audio");
                }
                counter[0] = counter[0] < frameTotal - 1 ? counter[0] + 1 : counter[0];
                progressListener.onProgress(counter[0], frameTotal);
            }
        });

        // If the codec cannot be prepared, both the encoder and the source decoder are released
        // before the exception is rethrown with the chosen size.
        try {
            encoder.prepare();
        } catch (IllegalArgumentException e) {
            Logger.error("GIFDecoder", e);
            encoder.release();
            sourceDecoder.recycle();
            throw new IllegalArgumentException(String.format(Locale.US, "failed on init codec for size w%d h%d ",
                    width, height), e);
        }

        int frameCount = sourceDecoder.getNumberOfFrames();
        // A one-frame GIF is read through the native GifDecoder, whose bitmap and delay take the
        // place of the seek path.
        if (frameCount == 1) {
            //single frame case
            //simplified gif requires an pre read
            GifDecoder gifDecoder = new GifDecoder();
            gifDecoder.load(inputPath[0]);
            Bitmap bitmap = gifDecoder.getFrame(0);
            // On a null frame the encoder is finished and released, then the partial output file
            // is deleted.
            if (bitmap == null) {
                encoder.awaitFinish();
                encoder.release();
                //noinspection ResultOfMethodCallIgnored
                new File(outputPath).delete();
                sourceDecoder.recycle();
                throw new IllegalArgumentException(String.format(Locale.US, "%s file read error", inputPath[0]));
            }
            //自动放1秒，硬性使用1秒
            int delay = gifDecoder.getDelay(0);
            encoder.addFrame(bitmap, delay > 1000 ? delay : 1000);
            encoder.addFrame(bitmap, 1);
        } else {
            // One bitmap at the GIF's own size is reused, and seekToFrame overwrites it for each
            // index. The loop exits early once cancelled.
            Bitmap bitmap = Bitmap.createBitmap(originWidth, originHeight, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < frameCount && !cancelled; i++) {
                sourceDecoder.seekToFrame(i, bitmap);
                encoder.addFrame(bitmap, sourceDecoder.getFrameDuration(i));
            }
            // The last decoded picture is added again with duration 1 before the bitmap is
            // recycled.
            encoder.addFrame(bitmap, 1);
            bitmap.recycle();
        }
        // The source decoder is recycled first, and the encoder is waited on before it is
        // released.
        sourceDecoder.recycle();
        encoder.awaitFinish();
        encoder.release();

        FrameSource imageSequence = null;
        // A zero-size output returns null instead of a source. If TempFileFrameSource rejects the
        // file, it is deleted and the exception rethrown.
        if (ExifHelper.getFileSize(new File(outputPath)) != 0) {
            try {
                imageSequence = new TempFileFrameSource(outputPath);
            } catch (IllegalArgumentException e) {
                //意味着输出文件有问题
                Logger.error("GIFDecoder", "bad encoded file", e);
                //noinspection ResultOfMethodCallIgnored
                new File(outputPath).delete();
                throw e;
            }
            // A cancel that arrives during encoding still discards the result, because release on
            // the temp source deletes the file.
            if (cancelled) {
                imageSequence.release();
                imageSequence = null;
            } else {
                progressListener.onProgress(frameTotal, frameTotal);
                imageSequence.setSourceFrames(frameCount);
            }
        }
        return imageSequence;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

}
