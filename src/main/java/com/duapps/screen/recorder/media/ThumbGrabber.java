/*
 * Decodes single frames of a video file at requested times and returns them as bitmaps, optionally
 * scaled down. setVideoPath parses the container for sync (or all) frame times and the display
 * size, then setupDecoder builds a draw thread that owns an output surface and a decoder that
 * renders into it. getThumbnailAt seeks the decoder and waits on stateLock until a decoder
 * callback publishes a state, then asks the draw thread for the latest bitmap. decoderLock
 * serializes all decoder and size changes. The grab-size setters may run before a path is set; the
 * request is then stored and replayed by parseVideo.
 */
package com.duapps.screen.recorder.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.codec.MediaBuffer;
import com.duapps.screen.recorder.decoder.AbstractMediaDecoder;
import com.duapps.screen.recorder.codec.decoder.VideoDecoder;
import com.duapps.screen.recorder.media.demux.Demuxer;
import com.duapps.screen.recorder.media.demux.model.MediaInfo;
import com.duapps.screen.recorder.gl.OutputSurface;
import com.duapps.screen.recorder.utils.Size;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ThumbGrabber {
    private static final String TAG = ThumbGrabber.class.getSimpleName();

    /**
     * Owns a drawing surface on its own thread and hands out bitmaps through a wait/notify
     * handshake on lock. run creates the surface, signals surfaceReady, then waits for
     * frameRequested, while requestBitmap raises that flag and waits for frameReady. stop clears
     * running and wakes every waiter, which then returns null.
     */
    private static class ThumbDrawWrapper implements Runnable {
        private final Object lock = new Object();
        boolean running = true;
        private int width;
        private int height;
        private boolean surfaceReady = false;
        private OutputSurface drawer;
        private boolean frameRequested = false;
        private Bitmap bitmap = null;
        private boolean frameReady = false;

        private ThumbDrawWrapper(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public static ThumbDrawWrapper create(int width, int height) {
            ThumbDrawWrapper draw = new ThumbDrawWrapper(width, height);
            new Thread(draw, "draw wrapper").start();
            return draw;
        }

        public Bitmap requestBitmap() {
            try {
                synchronized (lock) {
                    // Blocks until the draw thread has built its surface or has stopped, which
                    // includes the case where creating the surface failed.
                    while (running && !surfaceReady) {
                        lock.wait();
                    }
                    if (!running || !surfaceReady || drawer == null) {
                        return null;
                    }
                    // Clearing the previous result before raising the request keeps a stale bitmap
                    // from being returned for this call.
                    bitmap = null;
                    frameReady = false;
                    frameRequested = true;

                    lock.notifyAll();
                    while (running && !frameReady) {
                        lock.wait();
                    }
                    if (!running || !frameReady) {
                        return null;
                    }
                    return bitmap;
                }

            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        public void stop() {
            synchronized (lock) {
                running = false;
                lock.notifyAll();
            }
        }

        public Surface getSurface() {
            synchronized (lock) {
                while (running && !surfaceReady) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                if (!running || !surfaceReady || drawer == null) {
                    return null;
                }
                return drawer.getSurface();
            }
        }

        @Override
        public void run() {
            try {
                drawer = new OutputSurface(width, height);
            } catch (Exception ex) {
                UsageReporter.reportError(ex, "get thumb failed", "surface");
                // Stopping here wakes threads blocked in getSurface or requestBitmap, so they
                // return null instead of waiting on a surface that will never exist.
                stop();
                return;
            } catch (OutOfMemoryError e) {
                UsageReporter.reportError(new Exception("OOM"), "get thumb failed", "oom surface");
                stop();
                return;
            }
            drawer.setFlipped(true);
            synchronized (lock) {
                surfaceReady = true;
                lock.notify();
            }
            if (drawer != null) {
                try {
                    while (running) {
                        synchronized (lock) {
                            while (running && !frameRequested) {
                                lock.wait();
                            }
                            // The bitmap is read while lock is held, so requestBitmap cannot see
                            // frameReady before bitmap has been assigned.
                            if (running && frameRequested) {
                                try {
                                    bitmap = drawer.getLatestBitmap();
                                } catch (RuntimeException re) {
                                    // A frame that cannot be read yields no bitmap
                                    bitmap = null;
                                }
                                frameReady = true;
                                lock.notifyAll();
                            }
                            // The flag is cleared after every pass, so one request produces
                            // exactly one read.
                            frameRequested = false;
                        }
                    }
                } catch (InterruptedException ex) {
                    Logger.e(TAG, ex);
                }
                // The surface is released on the same thread that created it, once running turns
                // false.
                drawer.release();
            }
        }
    }

    /**
     * Ascending timestamps of sync frames, or of all frames when the file lists no sync samples;
     * null until a video is parsed.
     */
    private long[] frameTimes;
    private VideoDecoder decoder;
    private ThumbDrawWrapper drawWrapper;

    private String videoPath;
    private Size videoSize;

    /**
     * These use -1 for unset; before a video is known, only the most recent size request is kept
     * until parseVideo replays it.
     */
    private float grabScale = -1;
    private int maxSmallWidth = -1;
    private int maxSize = -1;
    private int grabWidth = -1;
    private int grabHeight = -1;

    private final Object decoderLock = new Object();

    /**
     * -1 waiting for a result, 0 end of stream reached, 1 a frame was decoded, 2 stopped, 3
     * decoder error.
     */
    private int decodeState = -1;
    private final Object stateLock = new Object();
    /**
     * Timestamp of the last frame the decoder delivered, which lets a keyframe-only request
     * continue forward without flushing.
     */
    private long lastFrameTime = -1;

    /**
     * Finds the latest known sync (or frame) time that is not after the target time.
     *
     * @param atTime The target time to grab thumb
     * @return The timestamp found,
     * -1 if none is known
     */
    private long findPrecedingSync(long atTime) {
        // The early break means the scan relies on frameTimes being ascending. With times {0,
        // 2000000, 4000000}, atTime 3000000 gives 2000000, and an atTime below the first entry
        // gives -1.
        long prev = -1;
        if (frameTimes == null || frameTimes.length <= 0) {
            return prev;
        }

        for (long time : frameTimes) {
            if (time > atTime) {
                break;
            }
            prev = time;
        }
        return prev;
    }

    /**
     * When isLandscape is true the height is clamped to maxSize and the width follows the aspect
     * ratio; otherwise the width is clamped. Both sides then round up to a multiple of 16:
     * 1080x1920 with maxSize 500 and isLandscape false gives 500x888, stored as 512x896.
     */
    private void computeGrabSize(int videoWidth, int videoHeight, int maxSize, boolean isLandscape) {
        int w, h;
        if (isLandscape) {
            // Scale the video using height
            h = videoHeight <= maxSize ? videoHeight : maxSize;
            float scale = videoWidth / (float) videoHeight;
            w = (int) (scale * h);
        } else {
            w = videoWidth <= maxSize ? videoWidth : maxSize;
            float scale = videoHeight / (float) videoWidth;
            h = (int) (scale * w);
        }

        // Align to 16
        grabWidth = (w + 15) & ~0xf;
        grabHeight = (h + 15) & ~0xf;
    }

    private boolean decodeFrameAt(long atTime, boolean keyframeOnly) {
        synchronized (decoderLock) {
            if (decoder == null) {
                return false;
            }

            // A stopped grabber refuses new work. Otherwise the state is reset so that the wait
            // below ends only on a fresh callback.
            synchronized (stateLock) {
                if (decodeState == 2) {
                    return false;
                }
                decodeState = -1;
            }

            boolean startSeek = true;
            if (keyframeOnly) {
                long precedingSync = findPrecedingSync(atTime);
                // Decoding continues forward without a flush when the last decoded frame lies
                // between the preceding sync frame and the target. With syncs at 0 and 2 s, a last
                // frame at 2.5 s and a target of 3 s, seekRange is used; a target of 1 s takes the
                // seekTo path.
                if (precedingSync >= 0 && lastFrameTime >= precedingSync && lastFrameTime < atTime) {
                    decoder.seekRange(atTime, -1, true, false);
                    startSeek = false;
                } else {
                    decoder.seekTo(atTime, -1, true);
                }
            } else {
                decoder.seekTo(atTime, -1, false);
            }

            // Decoders pause after every frame in onFrameDecoded. Only a decoder that was never
            // started needs start().
            if (decoder.isPaused()) {
                // A flush drops frames queued from the old position, while a forward continuation
                // keeps them.
                if (startSeek) {
                    decoder.flush();
                }
                decoder.resume();
            } else {
                decoder.start();
            }

            // Wait for the result
            synchronized (stateLock) {
                try {
                    // The wait is ended by setDecodeState from the decoder callbacks, which take
                    // only stateLock, so they can publish while this thread still holds
                    // decoderLock. A stop also ends the wait by setting state 2.
                    while (decodeState == -1) {
                        stateLock.wait();
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            if (decodeState == 3) {
                // Recreate the decoder after an error
                release();
                setupDecoder();
            }
            // End of stream, stop and error all yield false; only state 1 counts as success.
            return decodeState == 1;
        }
    }

    /**
     * Takes only stateLock, so stop and setupDecoder can wake a waiting decodeFrameAt before they
     * try to take decoderLock.
     */
    private void setDecodeState(int state) {
        synchronized (stateLock) {
            // Once stopped, we won't change the state
            if (decodeState != 2) {
                decodeState = state;
                stateLock.notify();
            }
        }
    }

    /**
     * Reads the container's sample table and video track, and returns false when parsing fails
     * with an I/O error or yields no info.
     */
    private boolean parseVideo() {
        try {
            Demuxer demuxer = new Demuxer();
            demuxer.open(videoPath);
            MediaInfo info = demuxer.parse();
            if (info != null) {
                // Extract sync frame times
                long[] syncSamples = info.sampleTable.syncTimes;
                if (syncSamples != null && syncSamples.length > 0) {
                    frameTimes = syncSamples;
                    Logger.d(TAG, "syncs.length:" + syncSamples.length);
                } else {
                    long[] frames = info.sampleTable.sampleTimes;
                    if (frames != null && frames.length > 0) {
                        frameTimes = frames;
                        Logger.d(TAG, "frames.length:" + frames.length);
                    }
                }
                // Extract video size
                if (info.videoTrack.rotation == 0 || info.videoTrack.rotation == 180 || info.videoTrack.rotation == -1) {
                    videoSize = new Size(info.videoTrack.width, info.videoTrack.height);
                } else {
                    videoSize = new Size(info.videoTrack.height, info.videoTrack.width);
                }
                Log.i(TAG, "video size:" + videoSize + " rotationDegree:" + info.videoTrack.rotation);
                // Without a pending size request, the grab size defaults to the full display size;
                // any stored request below then overrides it.
                if (grabWidth == -1) {
                    grabWidth = videoSize.getWidth();
                }
                if (grabHeight == -1) {
                    grabHeight = videoSize.getHeight();
                }
                // Replays whichever setter was called before the video was known.
                if (grabScale > 0) {
                    setGrabScale(grabScale);
                }
                if (maxSmallWidth > 0) {
                    setGrabMaxSmallWidth(maxSmallWidth);
                }
                if (maxSize > 0) {
                    setGrabMaxSize(maxSize);
                }
                Log.i(TAG, "grab size:" + grabWidth + "x" + grabHeight);
                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * decodeFrameAt re-enters decoderLock. The result is null when no frame was decoded or when
     * the draw thread stopped before delivering a bitmap.
     */
    public Bitmap getThumbnailAt(long atTime, boolean keyframeOnly) {
        long start = System.currentTimeMillis();
        synchronized (decoderLock) {
            if (decodeFrameAt(atTime, keyframeOnly)) {
                Bitmap thumb = drawWrapper.requestBitmap();
                Logger.d(TAG, "getThumbnailBitmapAt cost " + (System.currentTimeMillis() - start) + "ms");
                return thumb;
            }
            return null;
        }
    }

    /**
     * Unlike stop, this keeps videoSize, so setupDecoder can rebuild both the decoder and the draw
     * thread afterwards, as decodeFrameAt does after an error.
     */
    public void release() {
        synchronized (decoderLock) {
            Logger.d(TAG, "release video decoder and draw wrapper");
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (drawWrapper != null) {
                drawWrapper.stop();
                drawWrapper = null;
            }
        }
    }

    /**
     * Set the scale of grabbed thumbnail size
     *
     * @param scale the scale, skip setting the grab size if <= 0
     * @throws IOException if cannot setup the scale
     */
    public void setGrabScale(float scale) throws IOException {
        if (scale <= 0) {
            return;
        }
        synchronized (decoderLock) {
            // Before a video is parsed, the scale is only recorded, and the other requests are
            // cleared so that parseVideo replays this one alone.
            if (videoSize == null) {
                grabScale = scale;
                grabWidth = grabHeight = maxSize = maxSmallWidth = -1;
                return;
            }
            // For example, 1280x720 at scale 0.5 gives 640x360, which is stored as 640x368 after
            // rounding up to 16.
            int width = (int) (videoSize.getWidth() * scale);
            int height = (int) (videoSize.getHeight() * scale);
            // Align to 16
            grabWidth = (width + 15) & ~0xf;
            grabHeight = (height + 15) & ~0xf;
            // A live decoder is rebuilt so that its surface matches the new grab size.
            if (decoder != null && !setupDecoder()) {
                throw new IOException("Scale " + scale + " cannot be set");
            }
            Logger.d(TAG, "[setGrabScale]: " + grabWidth + "x" + grabHeight);
        }
    }

    /**
     * Set the maximum of grabbed bitmap's small width
     *
     * @param width the maximum small width, skip setting the grab size if < 0
     * @throws IOException if cannot setup the size
     */
    public void setGrabMaxSmallWidth(int width) throws IOException {
        if (width < 0) {
            return;
        }
        synchronized (decoderLock) {
            if (videoSize == null) {
                grabScale = maxSize = -1;
                maxSmallWidth = width;
                grabWidth = grabHeight = -1;
                return;
            }
            int videoWidth = videoSize.getWidth();
            int videoHeight = videoSize.getHeight();
            // Videos whose smaller side already fits keep their current grab size, so this setter
            // never enlarges. For 1920x1080 and width 480, the height is clamped to 480 and the
            // width becomes 853, stored as 864x480.
            if (Math.min(videoWidth, videoHeight) > width) {
                computeGrabSize(videoWidth, videoHeight, width, videoWidth > videoHeight);
                if (decoder != null && !setupDecoder()) {
                    throw new IOException("Max small width " + width + " cannot be set");
                }
            }
            Logger.d(TAG, "[setGrabMaxSmallWidth]: " + grabWidth + "x" + grabHeight);
        }
    }

    /**
     * Set the maximum of grabbed bitmap's size
     *
     * @param size the maximum size, skip setting the grab size if < 0
     * @throws IOException if cannot setup the size
     */
    public void setGrabMaxSize(int size) throws IOException {
        if (size < 0) {
            return;
        }
        synchronized (decoderLock) {
            if (videoSize == null) {
                grabScale = maxSmallWidth = -1;
                maxSize = size;
                grabWidth = grabHeight = -1;
                return;
            }
            int videoWidth = videoSize.getWidth();
            int videoHeight = videoSize.getHeight();
            if (Math.max(videoWidth, videoHeight) > size) {
                // Passing the portrait test as the landscape flag clamps the larger side. For
                // 1920x1080 and size 640, the width is clamped to 640 and the height becomes 360,
                // stored as 640x368.
                computeGrabSize(videoWidth, videoHeight, size, videoWidth < videoHeight);
                if (decoder != null && !setupDecoder()) {
                    throw new IOException("Max size " + size + " cannot be set");
                }
            }
            Logger.d(TAG, "[setGrabMaxSize]: " + grabWidth + "x" + grabHeight);
        }
    }

    public void setVideoPath(String path) throws IOException {
        synchronized (decoderLock) {
            videoPath = path;
            // Parsing must come first, because setupDecoder needs videoSize and the grab size.
            if (!parseVideo() || !setupDecoder()) {
                throw new IOException("Video " + videoPath + " cannot be parsed.");
            }
        }
    }

    public void stop() {
        Logger.d(TAG, "release thumb grabber");
        // Setting state 2 first wakes a decodeFrameAt blocked on stateLock, so the decoderLock
        // below can be acquired.
        setDecodeState(2);

        synchronized (decoderLock) {
            // Clearing videoSize makes later setupDecoder calls fail until a new path is set.
            videoSize = null;
        }
        release();
    }

    public boolean setupDecoder() {
        // As in stop, this ends any pending wait and blocks new decodes while the rebuild runs.
        setDecodeState(2);
        synchronized (decoderLock) {
            if (videoSize == null) {
                return false;
            }

            if (drawWrapper != null) {
                drawWrapper.stop();
            }
            // Create draw wrapper
            Log.i(TAG, "setupDecoder videoSize:" + videoSize + " grabSize:" + grabWidth + "x" + grabHeight);
            // The draw wrapper is built before the decoder because getSurface blocks until the
            // draw thread has its surface, and returns null if that thread failed.
            drawWrapper = ThumbDrawWrapper.create(grabWidth, grabHeight);

            if (decoder != null) {
                // Detaching the callback keeps the old decoder from changing decodeState while it
                // is released.
                decoder.setCallback(null);
                decoder.release();
            }
            decoder = new VideoDecoder();
            decoder.setDataSource(videoPath);
            decoder.setCallback(decoderListener);
            decoder.setSurface(drawWrapper.getSurface());
            decoder.setKeepDecoding(false);
            if (!decoder.prepare()) {
                // stop clears videoSize, so the grabber stays unusable until setVideoPath succeeds
                // again.
                stop();
                return false;
            }
            // Assigned directly because setDecodeState never moves the state away from 2.
            decodeState = -1;
            return true;
        }
    }

    private AbstractMediaDecoder.DecoderCallback decoderListener = new AbstractMediaDecoder.DecoderCallback() {
        @Override
        public void onStart(AbstractMediaDecoder decoder, boolean isAudio) {

        }

        @Override
        public void onStop(AbstractMediaDecoder decoder, boolean isAudio) {

        }

        @Override
        public void onInputFormatChanged(AbstractMediaDecoder decoder, boolean isAudio, MediaFormat format) {

        }

        @Override
        public void onOutputFormatChanged(AbstractMediaDecoder decoder, boolean isAudio, MediaFormat format) {
        }

        @Override
        public void onOutputEos(AbstractMediaDecoder decoder, boolean isAudio) {
            // Flushing at end of stream lets a later seek restart decoding, and state 0 makes
            // decodeFrameAt return false.
            decoder.flush();
            setDecodeState(0);
        }

        @Override
        public void onFrameDecoded(AbstractMediaDecoder decoder, boolean isAudio, MediaBuffer frame) {
            // Recorded for the keyframe-only shortcut in decodeFrameAt.
            lastFrameTime = frame.timestampUs;
            frame.release(true);
            decoder.pause();
            // A buffer with flag bit 4 set does not publish success, so the wait goes on until
            // another callback sets a state.
            if ((frame.bufferInfo.flags & 4) == 0) {
                setDecodeState(1);
            }
        }

        @Override
        public void onError(AbstractMediaDecoder decoder, boolean isAudio, Exception e) {
            decoder.pause();
            // State 3 makes decodeFrameAt release and rebuild the decoder.
            setDecodeState(3);
        }
    };
}
