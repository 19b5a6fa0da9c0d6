package com.duapps.gifmaker.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.decoder.AbstractMediaDecoder;
import com.duapps.screen.recorder.codec.decoder.VideoDecoder;
import com.duapps.screen.recorder.gl.OutputSurface;
import com.duapps.screen.recorder.media.gl.surface.SurfaceRenderer;
import com.duapps.screen.recorder.codec.MediaBuffer;
import com.duapps.screen.recorder.codec.ScaleTypeUtil;
import com.duapps.screen.recorder.utils.Size;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes a video into bitmaps at frameRate frames per second and hands each one to the frame
 * listener on a separate thread.
 */
public class VideoToImageDecoder {

    private static final String TAG = "VideoToImageDecoder";

    private VideoDecoder mediaDecoder;
    private FrameListener frameListener;
    private BlockingQueue<MediaBuffer> frameQueue;
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private long frameDelayMs;
    private DrawingTask drawingTask;
    private int frameRate = 25;
    private CountDownLatch decodeLatch;
    private Size sizeProvider;
    private String dataSource;
    private DecodeErrorListener errorListener;

    public VideoToImageDecoder() {
        // The bounded capacity of 10 makes put() in the decode callback block when drawing falls
        // behind.
        frameQueue = new LinkedBlockingDeque<>(10);
    }

    /**
     * Every exit path of run() must count down decodeLatch, otherwise start() blocks forever.
     */
    private class DrawingTask implements Runnable {
        private OutputSurface renderer;
        private volatile boolean inputEnded = false;
        private volatile boolean cancelled = false;
        private volatile boolean failed = false;

        /**
         * The error listener is called only when error is true, so it must be set whenever a
         * failure can happen.
         */
        private void finishDrawing(int frameCount, boolean error) {
            Logger.debug(TAG, "onSurfaceDrawingFinish");
            if (renderer != null) {
                renderer.release();
            }
            mediaDecoder.release();
            if (error) {
                errorListener.onDecoderError("decoder_error");
            }
        }

        public void markEndOfStream() {
            inputEnded = true;
        }

        public void cancel() {
            inputEnded = true;
            cancelled = true;
        }

        /**
         * Setting cancelled ends the loop, and failed makes finishDrawing report decoder_error.
         */
        public void fail() {
            failed = true;
            cancelled = true;
        }

        @Override
        public void run() {
            Logger.debug(TAG, "SurfaceDrawingTask start.");
            int width = sizeProvider.getWidth();
            int height = sizeProvider.getHeight();
            MediaFormat input = mediaDecoder.getInputFormat();
            if (input == null) {
                finishDrawing(0, true);
                decodeLatch.countDown();
                return;
            }

            int originalWidth = input.getInteger(MediaFormat.KEY_WIDTH);
            int originalHeight = input.getInteger(MediaFormat.KEY_HEIGHT);
            int rotation = 0;
            if (input.containsKey("rotation-degrees")) {
                rotation = input.getInteger("rotation-degrees");
            }
            // Rotations that are not multiples of 90 are only logged and are still used as given.
            if (rotation % 90 != 0) {
                Logger.warn("see error rotation" + rotation);
            }

            final SurfaceRenderer renderer = new SurfaceRenderer(width, height, originalWidth,
                    originalHeight, true);
            renderer.setScaleType(ScaleTypeUtil.ScaleType.FIT_XY);
            this.renderer = renderer;
            Surface decoderSurface = this.renderer.getSurface();
            if (decoderSurface == null) {
                Logger.debug(TAG, "surface is null");
                finishDrawing(0, true);
                decodeLatch.countDown();
                return;
            }

            boolean ok = false;
            try {
                ok = prepareDecoder(decoderSurface);
            } catch (Exception exc) {
                Logger.error("prepare decoder failed", exc);
            }

            if (!ok) {
                finishDrawing(0, true);
                decodeLatch.countDown();
                return;
            }
            // The rotation is applied by the renderer only when isCodecSupported returns false.
            if  (!mediaDecoder.isCodecSupported()) {
                renderer.setRotation(rotation);
            }

            mediaDecoder.start();

            Matrix matrix = new Matrix();
            // Each frame is flipped vertically before it reaches the listener.
            matrix.postScale(1.0f, -1.0f);
            int frameNum = 0;

            while (true) {
                // After end of stream, the loop keeps draining frames already queued before it
                // exits.
                if (inputEnded && frameQueue.size() == 0) {
                    break;
                }
                if (cancelled) {
                    break;
                }

                final MediaBuffer buffer;
                try {
                    // The timeout makes the loop recheck the end and cancel flags at least every
                    // 500 ms while the queue is empty.
                    buffer = frameQueue.poll(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    if (cancelled) {
                        break;
                    }
                    continue;
                }

                if (null == buffer) {
                    continue;
                }
                Logger.debug(TAG, "buffer is taken");
                // The buffer is handed back with true before getBitmap reads the frame at that
                // buffer's timestamp.
                buffer.release(true);
                if (cancelled) {
                    break;
                }
                Bitmap bitmap = renderer.getBitmap(buffer.timestampUs);
                if (bitmap == null) {
                    continue;
                }
                frameNum += 1;
                Logger.debug(TAG, "bitmap:" + bitmap);
                if (cancelled) {
                    break;
                }
                Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                if (frameListener != null) {
                    // Both bitmaps are recycled right after onFrame returns, so the listener must
                    // copy any pixels it wants to keep.
                    frameListener.onFrame(flippedBitmap);
                }

                bitmap.recycle();
                flippedBitmap.recycle();
                if (cancelled) {
                    break;
                }

                long pts = buffer.timestampUs / 1000;
                Logger.debug(TAG, String.format(Locale.US, "%d", pts));
            }

            // Frames still queued after a cancel are released here, so no decoder buffer is left
            // held.
            if (frameQueue.size() > 0) {
                MediaBuffer tmpBuf;
                for (Iterator<MediaBuffer> it = frameQueue.iterator(); it.hasNext(); ) {
                    tmpBuf = it.next();
                    tmpBuf.release();
                }
            }

            frameQueue.clear();
            finishDrawing(frameNum, failed);
            Logger.debug(TAG, "SurfaceDrawingTask end.");
            decodeLatch.countDown();
        }
    }

    private boolean prepareDecoder(Surface surface) {
        mediaDecoder.setCallback(new AbstractMediaDecoder.DecoderCallback() {

            private long lastTimeMs = Long.MIN_VALUE;

            @Override
            public void onStart(AbstractMediaDecoder decoder, boolean decodingAudio) {
                Logger.debug(TAG, "onDecodeStart");
            }

            @Override
            public void onInputFormatChanged(AbstractMediaDecoder decoder, boolean decodingAudio, MediaFormat output) {
                Logger.debug(TAG, "onInputFormatReceived");
            }

            // Runs on the decoder side and feeds frameQueue for the drawing thread.
            @Override
            public void onFrameDecoded(AbstractMediaDecoder decoder, boolean decodingAudio, MediaBuffer output) {
                if (stopRequested.get()) {
                    output.release();
                    return;
                }

                // The end-of-stream buffer carries no frame to draw.
                if ((output.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    output.release();
                    return;
                }
                if (drawingTask != null && drawingTask.inputEnded) {
                    output.release();
                    return;
                }

                // lastTimeMs moves forward in fixed frameDelayMs steps rather than jumping to each
                // accepted timestamp. This keeps the average rate at frameRate. At the default 25
                // fps, frames less than 40 ms after the last mark are dropped.
                if (lastTimeMs == Long.MIN_VALUE) {
                    lastTimeMs = output.timestampUs / 1000;
                } else if (output.timestampUs / 1000 - lastTimeMs < frameDelayMs)  {
                    output.release();
                    return;
                } else {
                    lastTimeMs += frameDelayMs;
                }

                try {
                    if (!stopRequested.get()) {
                        frameQueue.put(output);
                    }
                    // After a stop, one queued buffer is drained and released so a blocked queue
                    // frees up.
                    if (stopRequested.get()) {
                        MediaBuffer dump = frameQueue.poll();
                        if (null != dump) {
                            dump.release();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    output.release(true);
                    Logger.info("should not interrupted here.");
                }
            }

            @Override
            public void onError(AbstractMediaDecoder decoder, boolean decodingAudio, Exception error) {
                Logger.debug(TAG, "onDecodeError");
                drawingTask.fail();
            }

            @Override
            public void onStop(AbstractMediaDecoder decoder, boolean decodingAudio) {
                Logger.debug(TAG, "onDecodeStop");
            }

            @Override
            public void onOutputFormatChanged(AbstractMediaDecoder decoder, boolean decodingAudio, MediaFormat format) {
                Logger.debug(TAG, "onOutputFormatReceived");
            }

            @Override
            public void onOutputEos(AbstractMediaDecoder decoder, boolean decodingAudio) {
                Logger.debug(TAG, "onDecodeReachEOS");
                // Lets the drawing loop finish once the remaining queued frames are drawn.
                drawingTask.markEndOfStream();
            }
        });

        mediaDecoder.setSurface(surface);
        return mediaDecoder.prepare();
    }

    /**
     * Blocks the caller until the drawing thread finishes or fails. The size provider, data source
     * and listeners must be set before this call.
     */
    public void start() {
        if (null != decodeLatch) {
            Logger.info("should not call this method twice on the same object");
        }
        mediaDecoder = new VideoDecoder();
        mediaDecoder.setDataSource(dataSource);

        // Created under the same lock that stop() uses, so stop() sees either null or the new
        // task.
        synchronized(stopRequested) {
            drawingTask = new DrawingTask();
        }
        decodeLatch = new CountDownLatch(1);
        // Integer division: 25 gives 40 ms and 30 gives 33 ms. A frameRate of 0 throws
        // ArithmeticException.
        frameDelayMs = 1000 / frameRate;
        Logger.debug(TAG, "sample delay:" + frameDelayMs);
        Thread drawingThread = new Thread(drawingTask, "gif encode thread");
        drawingThread.start();
        boolean interrupted = false;
        while (true) {
            try {
                decodeLatch.await();
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt stops the decoding, but start still returns only after the
                // drawing thread has ended.
                stop();
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }

    public void setErrorListener(DecodeErrorListener listener) {
        this.errorListener = listener;
    }

    public void setSizeProvider(Size sizeProvider) {
        this.sizeProvider = sizeProvider;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The flag is set before the task is cancelled, so the decode callback stops queueing frames.
     */
    public void stop() {
        Logger.debug(TAG, "request stop");
        stopRequested.set(true);
        synchronized(stopRequested) {
            if (drawingTask != null) {
                drawingTask.cancel();
            }
        }
    }

    public interface FrameListener {
        void onFrame(Bitmap bitmap);
    }

    public interface DecodeErrorListener {
        void onDecoderError(String msg);
    }
}
