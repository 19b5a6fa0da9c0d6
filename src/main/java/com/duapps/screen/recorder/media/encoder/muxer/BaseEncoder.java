package com.duapps.screen.recorder.media.encoder.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.codec.FrameReleaser;
import com.duapps.screen.recorder.codec.MediaBuffer;
import com.duapps.screen.recorder.codec.MediaCodecWrapper;
import com.duapps.screen.recorder.media.muxer.source.MediaSource;

import java.nio.ByteBuffer;

/**
 * A {@link MediaSource} backed by a MediaCodec encoder. After {@link #start()} a thread of its own
 * feeds input (subclasses decide how) and drains the encoder's output to the listener: the output
 * format as a new track, then each encoded buffer, and at the end of stream
 * {@link MediaSource.Listener#onStarted}. {@link #release()} stops the codec and reports
 * {@link MediaSource.Listener#onStopped} on the calling thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class BaseEncoder implements MediaSource, FrameReleaser, Runnable {
    private static final String TAG = "BaseEncoder";

    /**
     * How long one dequeue waits for output, in microseconds.
     */
    private static final long DRAIN_TIMEOUT_US = 10000;

    /**
     * How long the encoder thread sleeps between drains when nobody wakes it, in milliseconds.
     */
    private static final long IDLE_WAIT_MS = 20;

    protected MediaCodecWrapper mediaCodec;
    protected MediaFormat mediaFormat;
    protected volatile boolean inputDone;
    protected volatile boolean outputDone;

    private Listener listener;
    private int trackIndex = -1;

    /**
     * Guards mediaCodec between the encoder thread, buffer releases and release().
     */
    private final Object codecLock = new Object();
    private final Object frameLock = new Object();
    private int pendingFrameCount;
    private volatile boolean running;
    private volatile boolean paused;
    private Thread thread;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Creates the codec and configures it. Returns false when the encoder cannot be set up.
     */
    @Override
    public abstract boolean prepare();

    /**
     * Hands the next input to the codec; called on the encoder thread before each drain.
     */
    protected abstract void feedInput();

    @Override
    public abstract boolean isAudio();

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Starts the encoder thread.
     */
    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        if (listener != null) {
            listener.onStarting(this, isAudio());
        }
        thread = new Thread(this, getClass().getSimpleName());
        thread.start();
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
        notifyFrameAvailable();
    }

    /**
     * Wakes the encoder thread: a new frame has been handed to the codec's input, so output may
     * be ready.
     */
    public void notifyFrameAvailable() {
        synchronized (frameLock) {
            pendingFrameCount++;
            frameLock.notifyAll();
        }
    }

    /**
     * Tells the codec no more input will come. Subclasses with an input surface override it.
     * Returns true when the end of stream was signalled.
     */
    public boolean signalEndOfInputStream() {
        inputDone = true;
        notifyFrameAvailable();
        return true;
    }

    @Override
    public void run() {
        while (running && !outputDone) {
            if (!paused) {
                feedInput();
            }
            drain();
            synchronized (frameLock) {
                if (running && !outputDone && pendingFrameCount == 0 && !inputDone) {
                    try {
                        frameLock.wait(IDLE_WAIT_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                pendingFrameCount = 0;
            }
        }
        log("encoder thread ends");
    }

    /**
     * Hands everything the codec has output so far to the listener. Called on another thread
     * while the encoder thread runs, it only wakes that thread, so buffers stay in order.
     * Returns false once the end of stream was reached or the codec is gone.
     */
    public boolean drain() {
        if (thread != null && thread.isAlive() && Thread.currentThread() != thread) {
            notifyFrameAvailable();
            return !outputDone;
        }
        while (!outputDone) {
            int index;
            MediaFormat newFormat = null;
            ByteBuffer buffer = null;
            synchronized (codecLock) {
                if (mediaCodec == null) {
                    return false;
                }
                try {
                    index = mediaCodec.dequeueOutputBuffer(bufferInfo, DRAIN_TIMEOUT_US);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        newFormat = mediaCodec.getOutputFormat();
                    } else if (index >= 0) {
                        buffer = mediaCodec.getOutputBuffer(index);
                    }
                } catch (IllegalStateException e) {
                    notifyError(e);
                    return false;
                }
            }
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Nothing more now; after the end of input, keep waiting for the EOS buffer.
                if (!inputDone) {
                    return true;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mediaFormat = newFormat;
                log("output format " + newFormat);
                if (listener != null) {
                    listener.onFormatChanged(this, isAudio(), newFormat);
                    trackIndex = listener.onAddTrack(this, isAudio(), newFormat);
                }
            } else if (index >= 0) {
                handleOutputBuffer(index, buffer);
            }
        }
        return false;
    }

    private void handleOutputBuffer(int index, ByteBuffer buffer) {
        boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // Codec config data went into the output format already, the muxer must not get it as a
        // sample.
        boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (!config && bufferInfo.size > 0 && buffer != null && listener != null) {
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
            listener.onFrame(this, isAudio(), new MediaBuffer(this, index, trackIndex, info, buffer,
                    bufferInfo.presentationTimeUs));
        } else {
            releaseBuffer(index);
        }
        if (eos) {
            log("output EOS");
            outputDone = true;
            if (listener != null) {
                listener.onStarted(this, isAudio());
            }
        }
    }

    /**
     * Gives the codec buffer back; called through {@link MediaBuffer#release()}.
     */
    @Override
    public void releaseOutputFrame(MediaBuffer frame, boolean render) {
        releaseBuffer(frame.bufferIndex);
    }

    /**
     * Encoded buffers are never rendered, so each goes back to the codec unrendered.
     */
    private void releaseBuffer(int index) {
        synchronized (codecLock) {
            if (mediaCodec == null) {
                return;
            }
            try {
                mediaCodec.releaseOutputBuffer(index, false);
            } catch (IllegalStateException e) {
                log("release output buffer failed: " + e.getMessage());
            }
        }
    }

    /**
     * Stops the thread and the codec, then reports onStopped on the calling thread. It does not
     * wait for the encoder thread, which may itself be the caller.
     */
    @Override
    public void release() {
        running = false;
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
        synchronized (codecLock) {
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (Exception e) {
                    log("stop codec failed: " + e.getMessage());
                }
                mediaCodec.release();
                mediaCodec = null;
            }
        }
        if (listener != null) {
            listener.onStopped(this, isAudio());
        }
    }

    private void notifyError(Exception e) {
        log("encoder error: " + e);
        if (listener != null) {
            listener.onError(this, isAudio(), e);
        }
    }

    protected void log(String message) {
        Logger.info(TAG, "[" + (isAudio() ? "audio" : "video") + "] " + message);
    }
}
