/*
 * Decodes one track of a media file on a dedicated thread, feeding extractor samples into a
 * MediaCodec and handing each decoded buffer to a DecoderCallback. A subclass chooses the track in
 * selectTrack and sets up codec and extractor in configureFormat; callers then use setDataSource,
 * prepare and start in that order. Each pass of run waits while paused, applies any requested
 * flush or seek, drains output and then feeds input. Frames given to the callback stay checked out
 * until releaseOutputFrame returns the codec buffer and recycles the MediaBuffer. Output end of
 * stream pauses the loop, and release waits for the loop and for outstanding frames before freeing
 * the codec and extractor.
 */
package com.duapps.screen.recorder.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.duapps.screen.recorder.codec.FrameReleaser;
import com.duapps.screen.recorder.codec.MediaBuffer;
import com.duapps.screen.recorder.codec.MediaCodecWrapper;
import com.duapps.screen.recorder.codec.MediaFormatUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Base for a single-track decoder; the loop reads from the protected codec and extractor fields,
 * so subclasses must fill them before start, and isAudio switches between the audio and video
 * rules for range ends.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AbstractMediaDecoder implements FrameReleaser, Runnable {
    private static final String TAG = AbstractMediaDecoder.class.getSimpleName();

    /**
     * Each event goes through callbackHandler when one is set, otherwise it runs on the thread
     * raising it: the decoder thread for most events, the prepare caller for onInputFormatChanged.
     */
    public interface DecoderCallback {
        void onStart(AbstractMediaDecoder decoder, boolean audio);

        void onInputFormatChanged(AbstractMediaDecoder decoder, boolean audio, MediaFormat format);

        /**
         * The receiver owns the frame until it passes it to releaseOutputFrame; release blocks
         * while frames are out.
         */
        void onFrameDecoded(AbstractMediaDecoder decoder, boolean audio, MediaBuffer frame);

        void onOutputEos(AbstractMediaDecoder decoder, boolean audio);

        void onOutputFormatChanged(AbstractMediaDecoder decoder, boolean audio, MediaFormat format);

        void onStop(AbstractMediaDecoder decoder, boolean audio);

        void onError(AbstractMediaDecoder decoder, boolean audio, Exception e);
    }

    /**
     * onFlush runs synchronously on the decoder thread before the extractor seeks and the codec is
     * flushed.
     */
    public interface DecoderListener {
        void onFlush(AbstractMediaDecoder decoder, boolean audio);
    }


    /**
     * Chooses the extractor seek mode in handleFlush; when false, seekStartUs is replaced by the
     * sample time actually reached.
     */
    private boolean seekPreviousSync = false;
    /**
     * Output frames with an earlier timestamp are dropped in handleOutputBuffer unless they carry
     * end of stream or pastEndTime is set; seekRange clamps it to zero or more.
     */
    private long seekStartUs = 0; // seek to ts
    /**
     * Every check requires endTimeUs > 0, so -1 or any value up to zero means the range has no
     * end.
     */
    private long endTimeUs = -1; // end ts
    protected String sourcePath;

    protected MediaCodecWrapper codec;


    /**
     * Guards the frame pool, pendingFrames and state changes, and is the monitor that run, pause,
     * resume, stop and release wait on and notify.
     */
    private final Object lock = new Object();


    /**
     * MediaBuffer objects returned through releaseOutputFrame, reused by handleOutputBuffer so
     * frames are not allocated per output buffer.
     */
    private List<MediaBuffer> framePool = new ArrayList<>();
    /**
     * Set only by start, so stop before start releases resources directly.
     */
    private boolean prepared;
    private boolean inputEos;
    private boolean outputEos;
    private volatile boolean stopRequested;
    private volatile boolean paused;
    private volatile boolean stopping;

    /**
     * Incremented before a frame is posted and decremented in releaseOutputFrame; release waits
     * while it is positive.
     */
    private int pendingFrames = 0; // the pending frames that waiting to be rendered.
    /**
     * Codec IllegalStateException recorded by feed or drain; it makes both return false, and run
     * reports it through onError instead of onStop.
     */
    private Exception pendingException = null;


    /**
     * When false, each pass performs at most one successful drain and one successful feed.
     */
    private volatile boolean keepDecoding = true;

    /**
     * Set by flush from any thread and cleared by handleFlush on the decoder thread.
     */
    private volatile boolean flushRequested = false;
    /**
     * True while run's loop is active; release polls it and only proceeds once the loop has
     * exited.
     */
    private volatile boolean loopActive = false;
    /**
     * True during the first pass, which skips codec.flush in handleFlush.
     */
    private volatile boolean justStarted = true;
    /**
     * Set once a queued sample is at or after seekStartUs; cleared on every flush.
     */
    private boolean seekTargetReached = false;  // has reached the seeking target
    /**
     * Set when the end of the range is reached before the seek target was reached (video only).
     * While set, frames earlier than the seek start time are no longer dropped and
     * samples at or after the end time are still queued.
     */
    private boolean pastEndTime = false;
    /**
     * Makes onOutputFormatChanged fire before the first output buffer; it is never cleared, so
     * this happens once per decoder instance.
     */
    private boolean formatChanged = false;
    /**
     * Output index dequeued before the format was reported; the next drain uses it instead of
     * dequeuing, and bufferInfo still holds its data because nothing dequeues in between.
     */
    private int pendingOutputIndex = -1;

    private DecoderCallback callback;

    /**
     * Null means callbacks run on the thread raising them.
     */
    private Handler callbackHandler = null;

    /**
     * Set by setDataSource from selectTrack; null means no track was found and prepare returns
     * false.
     */
    private MediaFormat inputFormat;
    protected MediaExtractor extractor;


    // Make it reusable
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Compared against the codec's reported name in isCodecSupported.
     */
    private final HashSet<String> unsupportedCodecs = new HashSet<>();

    /**
     * Fills the set of codec names that isCodecSupported reports as not supported.
     */
    public AbstractMediaDecoder() {
        // unsupported codec list.
        unsupportedCodecs.add("OMX.SEC.h263.sw.dec");
        unsupportedCodecs.add("OMX.SEC.avc.sw.dec");
        unsupportedCodecs.add("OMX.SEC.mpeg4.sw.dec");
        unsupportedCodecs.add("OMX.SEC.vc1.sw.dec");
        unsupportedCodecs.add("OMX.SEC.vc1.sw.dec");
        unsupportedCodecs.add("OMX.SEC.wmv7.dec");
        unsupportedCodecs.add("OMX.SEC.wmv8.dec");
        unsupportedCodecs.add("OMX.SEC.mp43.dec");
        unsupportedCodecs.add("OMX.SEC.h263sr.dec");
        unsupportedCodecs.add("OMX.SEC.vp8.dec");
        unsupportedCodecs.add("OMX.google.h264.decoder");
        unsupportedCodecs.add("OMX.google.mpeg4.decoder");
        unsupportedCodecs.add("OMX.google.h263.decoder");
        unsupportedCodecs.add("OMX.google.vp8.decoder");
        unsupportedCodecs.add("OMX.google.vp9.decoder");
    }

    /**
     * Also chooses the flag passed to every callback and the tag in log messages.
     */
    protected abstract boolean isAudio();

    /**
     * For example, audio true and "flush" give "[audio]flush".
     */
    private static String buildLogMessage(boolean audio, String log) {
        return new StringBuffer().append("[").append(audio ? "audio" : "video").append("]").append(log).toString();
    }

    private DecoderListener listener;

    /**
     * The frame gets its own BufferInfo copy because the shared bufferInfo is overwritten by the
     * next dequeue. Example: with seekStartUs 2_000_000, a non-EOS frame at 1_500_000 is released
     * unrendered and never reaches the callback.
     */
    private void handleOutputBuffer(int index, ByteBuffer buffer, MediaCodec.BufferInfo info, boolean eos) {
        if (callback != null) {
            MediaBuffer frame;
            synchronized (lock) {
                if (framePool.isEmpty()) {
                    frame = new MediaBuffer(this, index, buffer, info.presentationTimeUs);
                    frame.bufferInfo = new MediaCodec.BufferInfo();
                    frame.bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
                } else {
                    frame = framePool.remove(0);
                    frame.buffer = buffer;
                    frame.timestampUs = info.presentationTimeUs;
                    frame.bufferIndex = index;
                    frame.bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
                }
            }
            // pastEndTime keeps early frames when the range ended before the seek target was
            // reached, so the range still yields output.
            if (info.presentationTimeUs < seekStartUs && !eos && !pastEndTime) {
                /*
                 * Frames before the seek start are released without rendering.
                 */
                codec.releaseOutputBuffer(index, false);
                return;
            }

            // Counted before posting so a concurrent release already sees the frame as outstanding
            // before the callback runs.
            synchronized (lock) {
                pendingFrames++;
            }
            postFrame(frame);
        } else {
            // Without a callback the buffer is rendered at once and never counted as pending.
            codec.releaseOutputBuffer(index, true);
        }
    }

    /**
     * With a handler the frame is delivered later on that looper; otherwise onFrameDecoded runs on
     * the decoder thread.
     */
    private void postFrame(final MediaBuffer frame) {
        final DecoderCallback cb = callback;
        if (cb != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFrameDecoded(AbstractMediaDecoder.this, isAudio(), frame);
                    }
                });
            } else {
                cb.onFrameDecoded(AbstractMediaDecoder.this, isAudio(), frame);
            }
        }
    }

    private void notifyError(final Exception error) {
        final DecoderCallback cb = callback;
        if (cb != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onError(AbstractMediaDecoder.this, isAudio(), error);
                    }
                });
            } else {
                cb.onError(AbstractMediaDecoder.this, isAudio(), error);
            }
        }
    }

    private void logError(String msg, Exception e) {
        Log.e(TAG, buildLogMessage(isAudio(), msg), e);
    }

    /**
     * Called from prepare on the caller's thread, before configureFormat.
     */
    private void handleInputFormat(final MediaFormat format) {
        logInfo("onInputFormatReceived " + format);
        notifyInputFormat(format);
    }

    private void notifyInputFormat(final MediaFormat format) {
        final DecoderCallback cb = callback;
        if (cb != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onInputFormatChanged(AbstractMediaDecoder.this, isAudio(), format);
                    }
                });
            } else {
                cb.onInputFormatChanged(AbstractMediaDecoder.this, isAudio(), format);
            }
        }
    }

    private void logWarning(final String msg) {
        Log.w(TAG, buildLogMessage(isAudio(), msg));
    }

    private void notifyOutputFormat(final MediaFormat format) {
        final DecoderCallback cb = callback;
        if (cb != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onOutputFormatChanged(AbstractMediaDecoder.this, isAudio(), format);
                    }
                });
            } else {
                cb.onOutputFormatChanged(AbstractMediaDecoder.this, isAudio(), format);
            }
        }
    }

    /**
     * Runs on the decoder thread each pass. The extractor seeks only when its sample time differs
     * from seekStartUs. Example: seekTo(5_000_000, -1, false) with the extractor at 3_000_000
     * seeks to the closest sync sample; if that is 4_800_000, seekStartUs becomes 4_800_000 and no
     * frames are dropped.
     */
    private void handleFlush() {
        boolean needFlush = false;
        // Checking stopRequested under the lock keeps a flush from running once stop has been
        // requested.
        synchronized (lock) {
            if (!stopRequested && flushRequested) {
                flushRequested = false;
                needFlush = true;
            }
        }
        if (needFlush) {
            if (listener != null) {
                listener.onFlush(this, isAudio());
            }
            boolean seekChanged = false;
            if (extractor != null && seekStartUs != extractor.getSampleTime()) {
                extractor.seekTo(seekStartUs, seekPreviousSync ? MediaExtractor.SEEK_TO_PREVIOUS_SYNC : MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if (!seekPreviousSync) {
                    // use the actual sample time after seeking as the seek start time.
                    seekStartUs = extractor.getSampleTime();
                }
                seekChanged = true;
            }
            // The codec is flushed only after the first pass, and only when end of stream was seen
            // or the extractor actually moved.
            if (codec != null && !justStarted && (inputEos || outputEos || seekChanged)) {
                try {
                    codec.flush();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // Reset so the next samples re-evaluate the seek target and the range end, and so feed
            // and drain run again after end of stream.
            seekTargetReached = false;
            pastEndTime = false;
            inputEos = false;
            outputEos = false;
        }
    }

    /**
     * Raised from run as the decoder thread starts.
     */
    private void notifyStart() {
        final DecoderCallback cb = callback;
        if (cb != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onStart(AbstractMediaDecoder.this, isAudio());
                    }
                });
            } else {
                cb.onStart(AbstractMediaDecoder.this, isAudio());
            }
        }
    }

    /**
     * Raised after the loop ends and resources are released, unless an error is pending.
     */
    private void notifyStop() {
        final DecoderCallback cb = callback;
        if (cb != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onStop(AbstractMediaDecoder.this, isAudio());
                    }
                });
            } else {
                cb.onStop(AbstractMediaDecoder.this, isAudio());
            }
        }
    }

    /**
     * Raised once the end-of-stream output buffer has been handled and the loop paused.
     */
    private void notifyOutputEos() {
        final DecoderCallback cb = callback;
        if (cb != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onOutputEos(AbstractMediaDecoder.this, isAudio());
                    }
                });
            } else {
                cb.onOutputEos(AbstractMediaDecoder.this, isAudio());
            }
        }
    }

    /**
     * Seek to the given range. The actual seek time may be different from the expected time.
     *
     * @param start        start timestamp of seek
     * @param end          end timestamp of seek
     * @param previousSync true to seek to the previous key frame and drop the frames before the expected time,
     *                     otherwise seek to the closest key frame, which may be later than the expected time.
     */
    public void seekTo(long start, long end, boolean previousSync) {
        // Always requests a flush.
        seekRange(start, end, previousSync, true);
    }

    /**
     * Similar with {@link #seekTo(long, long, boolean)}, plus needFlush parameter.
     *
     * @param needFlush whether to flush; a flush also happens when input or output has reached the end of stream
     */
    public void seekRange(long start, long end, boolean previousSync, boolean needFlush) {
        // Negative starts become 0; end is stored as given.
        seekStartUs = Math.max(start, 0);
        endTimeUs = end;
        seekPreviousSync = previousSync;
        // Flush is forced at end of stream because feed and drain stop at eos until handleFlush
        // resets it. Flush only sets a flag, so after output EOS the paused loop applies it only
        // once resume or stop wakes it.
        if (needFlush || outputEos || inputEos) {
            flush();
        }
    }

    public void setCallback(DecoderCallback callback) {
        setCallback(callback, null);
    }

    /**
     * A handler with no looper is treated as none.
     */
    public void setCallback(DecoderCallback callback, Handler handler) {
        this.callback = callback;
        if (handler != null && handler.getLooper() != null) {
            this.callbackHandler = handler;
        } else {
            this.callbackHandler = null;
        }
    }

    /**
     * Renders only when asked and the frame holds data, so the empty end-of-stream buffer is never
     * rendered. The count is decremented even after the codec is gone so release can finish; a
     * frame returns to the pool only if its buffer was released.
     */
    @Override
    public void releaseOutputFrame(MediaBuffer frame, boolean render) {
        synchronized (lock) {
            pendingFrames--;
            if (codec != null) {
                try {
                    codec.releaseOutputBuffer(frame.bufferIndex, render && frame.bufferInfo.size > 0);
                    framePool.add(frame);
                } catch (Exception e) {
                    // ignore
                    e.printStackTrace();
                }
            }
            if (stopping && pendingFrames <= 0) {
                logInfo("all buffers back");
            }
        }
    }


    /**
     * Indicates whether you need the decoder to continue decoding.
     */
    public void setKeepDecoding(boolean keepDecoding) {
        // Read between iterations of the drain and feed loops in run.
        this.keepDecoding = keepDecoding;
    }

    protected abstract boolean configureFormat(MediaFormat format);

    /**
     * Returns false when selectTrack yields no format.
     */
    public boolean setDataSource(String source) {
        this.sourcePath = source;
        inputFormat = selectTrack();
        return inputFormat != null;
    }

    protected void logInfo(String msg) {
        Log.i(TAG, buildLogMessage(isAudio(), msg));
    }

    /**
     * configuration
     */
    public boolean prepare() {
        // Releasing an existing codec sets stopRequested, which start clears again.
        if (codec != null) {
            release();
        }
        prepared = false;
        boolean success = false;
        if (inputFormat != null) {
            // The input format callback fires before configureFormat, even if configuration then
            // fails.
            handleInputFormat(inputFormat);
            if (configureFormat(inputFormat)) {
                success = true;
            }
        }
        return success;
    }

    public MediaFormat getInputFormat() {
        return inputFormat;
    }

    protected abstract MediaFormat selectTrack();

    /**
     * Flags are reset under the lock before a new thread runs run.
     */
    public void start() {
        synchronized (lock) {
            prepared = true;
            inputEos = false;
            outputEos = false;
            stopRequested = false;
            paused = false;
            stopping = false;
        }

        new Thread(this, getClass().getSimpleName()).start();
    }

    /**
     * Before start no loop thread exists to release resources, so stop releases them itself;
     * otherwise it sets the flag and wakes a paused loop, which calls release on exit.
     */
    public void stop() {
        synchronized (lock) {
            logInfo("stop " + stopRequested);
            if (!prepared) {
                release();
            }
            if (!stopRequested) {
                stopRequested = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * The loop blocks in run's wait until resume or stop notifies the lock.
     */
    public void pause() {
        synchronized (lock) {
            if (prepared && !stopRequested && !paused) {
                paused = true;
                lock.notifyAll();
            }
        }
    }

    public boolean isPaused() {
        synchronized (lock) {
            return prepared && paused;
        }
    }

    public void resume() {
        synchronized (lock) {
            if (prepared && !stopRequested && paused) {
                if (paused) {
                    paused = false;
                }
                lock.notifyAll();
            }
        }
    }

    /**
     * Only records the request; handleFlush applies it on the next pass unless stop was requested
     * first.
     */
    public void flush() {
        synchronized (lock) {
            logInfo("flush media decoder");
            if (!stopRequested) {
                flushRequested = true;
            }
        }
    }

    /**
     * Polls every 10 ms, releasing the lock while waiting so releaseOutputFrame can decrement
     * pendingFrames, until the loop has exited and all frames are back. The frame wait is skipped
     * on the callback handler's looper, since blocking there would stop frames posted to that
     * looper from being delivered.
     */
    public void release() {
        synchronized (lock) {
            if (!stopRequested) {
                stopRequested = true;
                lock.notifyAll();
            }
            stopping = true;
            if (pendingFrames > 0) {
                logInfo("wait for all buffers back. count: " + pendingFrames);
            }
            if (loopActive) {
                logInfo("wait for breaking run work");
            }
            try {
                while (true) {
                    if (loopActive) {
                        lock.wait(10);
                        continue;
                    }
                    if (pendingFrames > 0 && !(callbackHandler != null
                            && Looper.myLooper() == callbackHandler.getLooper())) {
                        lock.wait(10);
                        continue;
                    }
                    break;
                }
            } catch (InterruptedException e) {
                // ignore
            }
            // A failed codec stop is logged, and the codec is still released in finally.
            if (codec != null) {

                try {
                    codec.stop();
                } catch (Exception e) {
                    logError("failed stop MediaCodec", e);
                } finally {
                    logInfo("release MediaCodec dec");
                    codec.release();
                    codec = null;
                }
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            // Pooled frames refer to buffer indices of the released codec.
            framePool.clear();
        }
    }

    /**
     * Throws if called before a codec exists.
     */
    public boolean isCodecSupported() {
        if (codec == null) {
            throw new IllegalStateException("should prepare first");
        }
        return !unsupportedCodecs.contains(codec.getCodecInfo().getName());
    }


    /**
     * Fill the data from the extractor to the input buffer.
     *
     * @return true if keeps on feeding otherwise false
     */
    private boolean feedInputBuffer() {
        // Queues at most one sample per call, waiting up to 10 ms for an input buffer.
        if (codec == null || inputEos || stopRequested || pendingException != null || paused) {
            return false;
        }
        try {
            int inputIndex = codec.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                if (inputBuffer != null) {
                    // readSampleData returns a negative size at the end of the track, which the
                    // sampleSize > 0 check below turns into input end of stream.
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    long sampleTime = extractor.getSampleTime();
                    extractor.advance();
                    long nextSampleTime = extractor.getSampleTime();
                    // no presentation time or reach the end time
                    boolean nextAfterEnd = nextSampleTime < 0 || (endTimeUs > 0 && nextSampleTime >= endTimeUs);
                    // meet the final frame
                    if (!seekTargetReached && nextAfterEnd && !isAudio()) {
                        pastEndTime = true;
                    }
                    if (endTimeUs > 0 && sampleTime >= endTimeUs && !pastEndTime) {
                        sampleSize = 0;
                    }
                    // Once the target is reached after pastEndTime, the next sample ends input.
                    if (pastEndTime && seekTargetReached) {
                        sampleSize = 0;
                    }
                    if (sampleSize > 0) {
                        if (sampleTime >= seekStartUs)
                            seekTargetReached = true;
                        codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);
                        return true;
                    } else {
                        // The end-of-stream buffer carries no data, only the flag.
                        logInfo("saw input EOS.");
                        codec.queueInputBuffer(inputIndex,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEos = true;
                        return false;
                    }
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            pendingException = e;
            stop();
        }
        return false;
    }

    /**
     * Get the available output buffer and retrieves the data.
     *
     * @return true if keeps on deque otherwise false
     */
    private boolean drainOutputBuffer() {
        // Handles at most one output buffer or status per call; other negative results, such as a
        // dequeue timeout, return false.
        if (codec == null || outputEos || stopRequested || pendingException != null || paused) {
            return false;
        }
        try {
            int index = pendingOutputIndex >= 0 ? pendingOutputIndex : codec.dequeueOutputBuffer(bufferInfo, 10000);
            // Example: the first dequeue returns index 3 before any format report, so 3 is saved,
            // the call is treated as a format change, and the next call handles buffer 3.
            if (index >= 0 && !formatChanged) {
                pendingOutputIndex = index;
                // force notify onOutputFormatChanged.
                index = MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
            if (index >= 0) {
                pendingOutputIndex = -1;
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // The end-of-stream buffer is emptied so the receiver sees zero size.
                boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (eos) {
                    if (buffer != null) {
                        buffer.position(0);
                        buffer.limit(0);
                    }
                    bufferInfo.size = 0;
                }
                handleOutputBuffer(index, buffer, bufferInfo, eos);
                if (eos) {
                    logInfo("saw output EOS.");
                    // The loop pauses after output end of stream and stays paused until resume or
                    // stop.
                    pause();
                    outputEos = true;
                    notifyOutputEos();
                }
                return !eos;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!formatChanged) {
                    // refresh the output format.
                    formatChanged = true;
                    handleOutputFormatChanged();
                }
                return true;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            pendingException = e;
            stop();
        }
        return false;
    }

    /**
     * Reads the codec's current output format and passes it to the callback.
     */
    private void handleOutputFormatChanged() {
        MediaFormat newFormat = codec.getOutputFormat();
        logWarning("output format has changed to " + newFormat);
        notifyOutputFormat(newFormat);
        if (isAudio() && MediaFormatUtils.getInteger(newFormat, MediaFormat.KEY_CHANNEL_COUNT) > 2) {
        }
    }

    /**
     * After the loop ends, release waits for outstanding frames, then exactly one of onError or
     * onStop follows.
     */
    @Override
    public void run() {
        notifyStart();
        justStarted = true;
        loopActive = true;
        while (true) {
            if (stopRequested) {
                break;
            }

            synchronized (lock) {
                while (!stopRequested && paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }


            handleFlush();

            while (drainOutputBuffer()) {
                if (!keepDecoding) {
                    break;
                }
            }
            while (feedInputBuffer()) {
                if (!keepDecoding) {
                    break;
                }
            }
            // From the second pass on, handleFlush may flush the codec.
            justStarted = false;
        }


        // Cleared before release, which would otherwise wait forever for this same loop to exit.
        loopActive = false;
        release();
        if (pendingException != null) {
            notifyError(pendingException);
        } else {
            notifyStop();
        }
    }

}
