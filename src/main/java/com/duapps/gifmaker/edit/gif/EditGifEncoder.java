/*
 * Turns a time range of a video file into a GIF. A decoder renders into a surface renderer, and
 * its callback thread samples frames into a bounded queue. A worker thread takes each frame, reads
 * the rendered bitmap, flips it and passes it to the frame writer. encode blocks the caller on a
 * one-count latch until the worker ends, so every setter must be called before encode. Output goes
 * to a temporary file that is copied to the output path only when the run was not cancelled. Frame
 * timestamps are in microseconds, while the time range, sampling interval and progress use
 * milliseconds.
 */
package com.duapps.gifmaker.edit.gif;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Pair;
import android.view.Surface;

import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.encoder.BasicEncoder;
import com.duapps.gifmaker.convert.GifConverter;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.source.FrameSource;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.screen.recorder.decoder.AbstractMediaDecoder;
import com.duapps.screen.recorder.codec.decoder.VideoDecoder;
import com.duapps.screen.recorder.decoration.timeline.DecorationTimeline;
import com.duapps.screen.recorder.codec.MediaBuffer;
import com.duapps.screen.recorder.codec.ScaleTypeUtil;
import com.duapps.screen.recorder.media.gl.surface.SurfaceRenderer;
import com.duapps.screen.recorder.media.render.FrameRenderer;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.duapps.screen.recorder.utils.Size;
import com.briromex.base.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EditGifEncoder implements GifConverter {

    private final FrameListener gifWriter;

    private VideoDecoder decoder;

    /**
     * 多层Latch合作情况下，禁止重用。
     */
    private CountDownLatch doneLatch;

    /**
     * Start and end in milliseconds; encode defaults it to zero through the source duration and
     * multiplies both by 1000 before seeking.
     */
    private Pair<Long, Long> timeRange;

    private DecorationTimeline filter;

    /**
     * Scales the sampling interval: at 25 fps and speed 2, one frame is kept per 80 ms of source
     * but written with a 40 ms delay, so playback runs twice as fast.
     */
    private float speed = 1.0f;

    private int fps = 25;

    private RectF cropRect;

    private String outputPath;

    private ProgressListener progressListener;

    private Size frameSize;

    private EncodeTask encodeTask;

    private String sourcePath;
    /**
     * Capacity 10: put blocks the decoder callback while the worker is behind, which holds back
     * decoding.
     */
    private BlockingQueue<MediaBuffer> frameQueue = new LinkedBlockingDeque<>(10);
    /**
     * Minimum source-time gap in milliseconds between kept frames, set in encode.
     */
    private long frameDelay;
    /**
     * Set once by encode; a non-null value marks the instance as already used.
     */
    private String tempPath;


    public EditGifEncoder() {
        this(new BasicEncoder());
    }

    public EditGifEncoder(FrameListener encoder) {
        this.gifWriter = encoder;
    }

    /**
     * Also the monitor that stop and encode lock, so stop sees either no task or a fully built
     * one.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);

    /**
     * Installs the frame-sampling callback, binds decoder output to the renderer surface and
     * returns whether prepare succeeded; it must run before decoder.start.
     */
    private boolean decodeTo(Surface surface) {
        decoder.setCallback(new AbstractMediaDecoder.DecoderCallback() {
            // Sampling anchor, advanced by frameDelay instead of jumping to the frame time, so
            // kept frames follow a fixed grid: with delay 40 and frames at 0, 33, 66, 100, 133 the
            // kept ones are 0, 66 (anchor 40), 100 (anchor 80) and 133 (anchor 120).
            private long lastTimeMs = Long.MIN_VALUE;

            @Override
            public void onStart(AbstractMediaDecoder absMediaDecoder, boolean isAudio) {
                Logger.log("EditGIFEncoder", "onDecodeStart");
            }

            @Override
            public void onInputFormatChanged(AbstractMediaDecoder absMediaDecoder, boolean isAudio, MediaFormat format) {
                Logger.log("EditGIFEncoder", "onInputFormatReceived");
            }

            @Override
            public void onFrameDecoded(AbstractMediaDecoder absMediaDecoder, boolean isAudio, MediaBuffer buffer) {
                // Dropped buffers are released at once so the decoder gets them back.
                if (stopRequested.get()) {
                    buffer.release();
                    return;
                }
                // The end-of-stream buffer holds no frame; completion arrives through onOutputEos.
                if ((buffer.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    buffer.release();
                    return;
                }
                // cancel also sets inputDone, so this drops frames after a cancel as well as after
                // end of input.
                if (encodeTask != null && encodeTask.inputDone) {
                    buffer.release();
                    return;
                }

                // Keep only frames spaced at least one sampling interval apart
                if (lastTimeMs == Long.MIN_VALUE) {
                    lastTimeMs = buffer.timestampUs / 1000;
                } else {
                    long timeNow = buffer.timestampUs / 1000;
                    if (timeNow - lastTimeMs < frameDelay) {
                        buffer.release();
                        return;
                    }
                    lastTimeMs += frameDelay;
                }
                try {
                    if (!stopRequested.get()) {
                        frameQueue.put(buffer);
                    }
                    // If stop arrived while put was blocked or just after it, the head of the
                    // queue is taken out and released.
                    if (stopRequested.get()) {
                        MediaBuffer poll = frameQueue.poll();
                        if (poll != null) {
                            poll.release();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    buffer.release(true);
                    Logger.fatal("should not interrupted here.");
                }
            }

            @Override
            public void onError(AbstractMediaDecoder absMediaDecoder, boolean isAudio, Exception e) {
                Logger.log("EditGIFEncoder", "onDecodeError");
                // Marks the task failed and cancelled, so the worker loop exits and release
                // deletes the temporary file.
                encodeTask.fail();
            }

            @Override
            public void onStop(AbstractMediaDecoder absMediaDecoder, boolean isAudio) {
                Logger.log("EditGIFEncoder", "onDecodeStop");

            }

            @Override
            public void onOutputFormatChanged(AbstractMediaDecoder absMediaDecoder, boolean isAudio, MediaFormat format) {
                Logger.log("EditGIFEncoder", "onOutputFormatReceived");

            }

            @Override
            public void onOutputEos(AbstractMediaDecoder absMediaDecoder, boolean isAudio) {
                Logger.log("EditGIFEncoder", "onDecodeReachEOS");
                // The worker keeps draining queued frames and leaves its loop once the queue is
                // empty.
                encodeTask.finishInput();
            }
        });

        decoder.setSurface(surface);

        return decoder.prepare();
    }

    /**
     * The flag is set before taking the lock so the decoder callback starts dropping frames at
     * once; called before encode, only the flag takes effect.
     */
    public void stop() {
        Logger.log("EditGIFEncoder", "request stop");
        stopRequested.set(true);
        synchronized (stopRequested) {
            if (encodeTask != null) {
                encodeTask.cancel();
            }
        }
    }

    /**
     * Worker run on its own thread; the constructor opens the writer on tempPath, so frameSize and
     * tempPath must be set before it is built.
     */
    class EncodeTask implements Runnable {

        /**
         * These flags are volatile because the decoder callback and stop write them from other
         * threads.
         */
        private volatile boolean inputDone = false;

        private volatile boolean cancelled = false;
        private volatile boolean decodeFailed = false;

        @Override
        public void run() {
            Logger.log("EditGIFEncoder", "SurfaceDrawingTask start.");
            long endTime = timeRange.second;
            long startTime = timeRange.first;
            int outWidth = frameSize.getWidth();
            int outHeight = frameSize.getHeight();
            MediaFormat inputFormat = decoder.getInputFormat();

            // Each early exit releases resources, deleting the temporary file, and counts down the
            // latch so encode returns.
            if (inputFormat == null) {
                Logger.log("EditGIFEncoder", "format is null");
                release(0, true);
                doneLatch.countDown();
                return;
            }


            int inputWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int inputHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int rotation = inputFormat.containsKey(MediaFormat.KEY_ROTATION) ? inputFormat.getInteger(MediaFormat.KEY_ROTATION) : 0;

            if (rotation % 90 != 0) {
                Logger.warn("see error rotation" + rotation);
            }

            // Renders input frames at the output frame size; FIT_XY stretches the cropped region
            // to fill it.
            SurfaceRenderer surfaceRenderer = new SurfaceRenderer(outWidth, outHeight, inputWidth, inputHeight, true);
            surfaceRenderer.setScaleType(ScaleTypeUtil.ScaleType.FIT_XY);
            surfaceRenderer.setCropRect(cropRect, true);

            surfaceRenderer.setFilter(filter);
            renderer = surfaceRenderer;
            Surface surface = renderer.getSurface();
            if (surface == null) {
                Logger.log("EditGIFEncoder", "surface is null");
                release(0, true);
                doneLatch.countDown();
                return;
            }

            if (decodeTo(surface)) {
                if (!decoder.isCodecSupported()) {
                    surfaceRenderer.setRotation(rotation);
                }
                decoder.start();
            } else {
                release(0, true);
                doneLatch.countDown();
                return;
            }

            // Counts frames handed to the writer; null bitmaps are not counted.
            int finishFrame = 0;
            Bitmap bitmap;
            MediaBuffer buffer;
            // Rendered frames come out upside down; flip them vertically
            Matrix matrix = new Matrix();
            matrix.postScale(1, -1);

            // Runs until input is done and the queue is empty, or until cancelled; the 500 ms poll
            // timeout lets it recheck the flags when no frame arrives.
            while ((!inputDone || frameQueue.size() != 0) && !cancelled) {
                try {
                    buffer = frameQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (buffer == null) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    if (cancelled) {
                        break;
                    }
                    continue;
                }
                Logger.log("EditGIFEncoder", "buffer is taken");
                buffer.release(true);
                if (cancelled) {
                    break;
                }

                // The bitmap is looked up by the frame timestamp after the buffer has been
                // released with true.
                bitmap = renderer.getBitmap(buffer.timestampUs);
                if (bitmap == null) {
                    continue;
                }
                ++finishFrame;
                if (cancelled) {
                    break;
                }
                // Integer milliseconds per output frame: 25 fps gives 40, 30 fps gives 33.
                long outputDelay = 1000 / fps;

                // Applies the vertical flip; both bitmaps are recycled right after onFrame, so the
                // writer must finish with the frame before returning.
                Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, outWidth, outHeight, matrix, true);
                gifWriter.onFrame(newbitmap, outputDelay);
                bitmap.recycle();
                newbitmap.recycle();

                if (cancelled) {
                    break;
                }
                // Progress is the frame time past the start, scaled to a total of 105, with the
                // last 5 kept for the final copy; with range 1000 to 5000 and a frame at 3000 ms
                // it reports 2000 * 100 / 4001 = 49. Times outside the range report 0.
                long progressTime = buffer.timestampUs / 1000 - startTime;
                if (progressTime < 0 || progressTime > endTime - startTime) {
                    progressTime = 0;
                }
                progressListener.onProgress((int) (progressTime * 100 / (endTime - startTime + 1)), 105);
            }
            // Buffers left after a cancel are released so the decoder gets them back before it is
            // released.
            if (frameQueue.size() > 0) {
                Iterator<MediaBuffer> iterator = frameQueue.iterator();

                while (iterator.hasNext()) {
                    MediaBuffer mediaBuffer = iterator.next();
                    mediaBuffer.release();
                }
            }
            frameQueue.clear();
            release(finishFrame, decodeFailed);

            Logger.log("EditGIFEncoder", "SurfaceDrawingTask end.");
            // fail also sets cancelled, so a failed run skips the copy and leaves no output.
            if (!cancelled) {
                ExifHelper.deleteFile(outputPath);
                ExifHelper.copyFile(tempPath, outputPath);
                ExifHelper.deleteFile(new File(tempPath));
                progressListener.onProgress(105, 105);
            }

            // Counted down last so encode returns only after the output file is in place.
            doneLatch.countDown();
        }

        private FrameRenderer renderer;

        /**
         * Frees the renderer and decoder and stops the writer; the temporary file is deleted when
         * asked or when the task was cancelled.
         */
        private void release(int frameNum, boolean deleteOut) {
            Logger.log("EditGIFEncoder", "onSurfaceDrawingFinish");
            if (renderer != null) {
                renderer.release();
            }
            decoder.release();

            if (gifWriter != null) {
                gifWriter.onStop();
            }
            if (deleteOut || cancelled) {
                ExifHelper.deleteFile(new File(tempPath));
            }
        }

        public void finishInput() {
            inputDone = true;
        }

        public void cancel() {
            inputDone = true;
            cancelled = true;
        }

        public void fail() {
            decodeFailed = true;
            cancelled = true;
        }

        /**
         * A missing temporary file is logged as fatal, and construction still completes.
         */
        public EncodeTask() {
            try {
                gifWriter.open(frameSize.getWidth(), frameSize.getHeight(), tempPath);
                gifWriter.onStart();
            } catch (FileNotFoundException e) {
                Logger.log("EditGIFEncoder", "cant find file", e);
                Logger.fatal("cant find file " + tempPath);
            }
        }
    }


    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setCropRect(RectF cropRect) {
        this.cropRect = cropRect;
    }

    public void setTimeRange(Pair<Long, Long> timeRange) {
        this.timeRange = timeRange;
    }

    @Override
    public void encode(FrameSource source, String outputPath, ProgressListener listener) {
        if (tempPath != null) {
            Logger.fatal("could not call this method twice on a same instance.");
        }
        if (doneLatch != null) {
            Logger.fatal("should not call this method twice on the same object");
        }

        if (timeRange == null) {
            timeRange = new Pair<>(0L, source.getDuration());
        }

        progressListener = listener;
        // The temporary name comes from the current time in the permanent directory.
        tempPath = FileUtil.getPermanentDir() + File.separator + System.currentTimeMillis() + ".tmp";
        this.outputPath = outputPath;
        File file = new File(tempPath);
        if (file.exists()) {
            file.delete();
        }

        sourcePath = source.getUri().getPath();
        decoder = new VideoDecoder();
        decoder.setDataSource(sourcePath);
        decoder.seekTo(timeRange.first * 1000, timeRange.second * 1000, true);

        synchronized (stopRequested) {
            encodeTask = new EncodeTask();
        }
        doneLatch = new CountDownLatch(1);

        // Division happens before scaling: 25 fps and speed 1 gives 40 ms; 30 fps and speed 1.5
        // gives 33 * 1.5 = 49.5, cut to 49.
        frameDelay = (long) ((1000 / fps) * this.speed);
        Logger.log("EditGIFEncoder", "sample delay:" + frameDelay);
        Thread thread = new Thread(encodeTask, "gif encode thread");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();


        // An interrupt does not stop the wait; the interrupt status is restored after the worker
        // has finished.
        boolean interrupted = false;
        while (true) {
            try {
                doneLatch.await();
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void setFilter(DecorationTimeline filter) {
        this.filter = filter;
    }

    public void setFrameSize(Size framesize) {
        frameSize = framesize;
    }
}
