/*
 * Wraps a single MediaCodec and forwards codec calls to it, while class-wide atomic counters track
 * how many audio and video encoders and decoders have been created and not yet released. A codec
 * is built by one of three factories: by MIME type as an encoder, by MIME type as a decoder, or by
 * codec name, where the role is read from the codec's own info. Creation increments the matching
 * counter and release decrements it, and each is followed by a log line of all four counts. Buffer
 * and format accessors use the per-index API from level 21 and fall back to the older buffer
 * arrays below that.
 */
package com.duapps.screen.recorder.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A wrapper class of {@link MediaCodec} that keeps count of the live audio and video encoders and decoders.
 *
 */
public class MediaCodecWrapper {
    /**
     * These counters are shared by every wrapper in the process, and they are atomic so codecs
     * created and released on different threads keep exact counts.
     */
    private static AtomicInteger audioEncoderCount = new AtomicInteger();
    private static AtomicInteger audioDecoderCount = new AtomicInteger();

    private static AtomicInteger videoEncoderCount = new AtomicInteger();
    private static AtomicInteger videoDecoderCount = new AtomicInteger();

    private MediaCodec codec;

    /**
     * Together these two flags choose which of the four counters a wrapper adjusts. They must stay
     * the same between increment and decrement, so that release undoes the counter that creation
     * raised.
     */
    private boolean audio;
    private boolean encoder;

    private void incrementCount() {
        if (audio) {
            if (encoder) {
                audioEncoderCount.incrementAndGet();
            } else {
                audioDecoderCount.incrementAndGet();
            }
        } else {
            if (encoder) {
                videoEncoderCount.incrementAndGet();
            } else {
                videoDecoderCount.incrementAndGet();
            }
        }
    }

    private void decrementCount() {
        if (audio) {
            if (encoder) {
                audioEncoderCount.decrementAndGet();
            } else {
                audioDecoderCount.decrementAndGet();
            }
        } else {
            if (encoder) {
                videoEncoderCount.decrementAndGet();
            } else {
                videoDecoderCount.decrementAndGet();
            }
        }
    }

    /**
     * When mime is true, type is a MIME string and encoder picks the create call. When mime is
     * false, type is a codec name and encoder is replaced below from the codec info.
     */
    private MediaCodecWrapper(String type, boolean mime, boolean encoder) {
        try {
            if (mime) {
                if (encoder)
                    codec = MediaCodec.createEncoderByType(type);
                else
                    codec = MediaCodec.createDecoderByType(type);
            } else {
                codec = MediaCodec.createByCodecName(type);
            }
        } catch (Throwable t) {
            // codec creation may declare IOException; it is passed on unchanged and undeclared
            throw sneakyThrow(t);
        }

        try {
            if (mime) {
                // For MIME creation the kind comes from the prefix. For example, "audio/mp4a-latm"
                // gives audio true, and "video/avc" gives false.
                audio = type.startsWith("audio/");
            } else {
                MediaCodecInfo info = codec.getCodecInfo();
                encoder = info.isEncoder();
                String[] types = info.getSupportedTypes();
                // Each supported type overwrites audio, so the last type in the list decides which
                // counter is used.
                for (String tp : types) {
                    audio = tp.startsWith("audio/");
                }
            }
            // Copies the parameter, which for named codecs now holds the value from isEncoder.
            this.encoder = encoder;
            incrementCount();
            Log.i("MediaCodecWrapper", "[" + (audio ? "a" : "v") + (encoder ? "enc" : "dec") + "] " +
                "after create instance count:" +
                " ae:" +
                audioEncoderCount +
                " ad:" +
                audioDecoderCount +
                " ve:" +
                videoEncoderCount +
                " vd:" +
                videoDecoderCount);
        } catch (Exception e) {
            // counting and logging are best effort
        }
    }

    public static MediaCodecWrapper createEncoder(String type) {
        return new MediaCodecWrapper(type, true, true);
    }

    public static MediaCodecWrapper createDecoder(String type) {
        return new MediaCodecWrapper(type, true, false);
    }

    /**
     * The false passed here is not kept; the constructor reads the role from the codec info.
     */
    public static MediaCodecWrapper createByName(String name) {
        return new MediaCodecWrapper(name, false, false);
    }

    public final int dequeueInputBuffer(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    public final int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    /**
     * From API 21 the buffer is looked up by index directly; earlier levels index into the
     * deprecated buffer array.
     */
    public ByteBuffer getInputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= 21)
            return codec.getInputBuffer(index);

        //noinspection deprecation
        return codec.getInputBuffers()[index];
    }

    /**
     * The native codec is released before the decrement, so if release throws, the count is left
     * unchanged.
     */
    public final void release() {
        codec.release();
        decrementCount();
        Log.i("MediaCodecWrapper", "[" + (audio ? "a" : "v") + (encoder ? "enc" : "dec") + "] " +
                "after release instance count:" +
                " ae:" +
                audioEncoderCount +
                " ad:" +
                audioDecoderCount +
                " ve:" +
                videoEncoderCount +
                " vd:" +
                videoDecoderCount);
    }

    public final void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public final void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    @SuppressWarnings("SameParameterValue")
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        codec.configure(format, surface, crypto, flags);
    }

    public final Surface createInputSurface() {
        return codec.createInputSurface();
    }

    public ByteBuffer getOutputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= 21)
            return codec.getOutputBuffer(index);

        //noinspection deprecation
        return codec.getOutputBuffers()[index];
    }

    public final void start() {
        codec.start();
    }

    public final void stop() {
        codec.stop();
    }

    public final void flush() {
        codec.flush();
    }

    public final void signalEndOfInputStream() {
        codec.signalEndOfInputStream();
    }

    public final MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    /**
     * Below API 21 there is no input format call, so an empty MediaFormat is returned rather than
     * null.
     */
    public final MediaFormat getInputFormat() {
        if (Build.VERSION.SDK_INT >= 21)
            return codec.getInputFormat();

        return new MediaFormat();
    }

    /**
     * Uses the deprecated array call at every API level.
     */
    public ByteBuffer[] getInputBuffers() {
        //noinspection deprecation
        return codec.getInputBuffers();
    }

    public MediaCodecInfo getCodecInfo() {
        return codec.getCodecInfo();
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable is rethrown
     * without being declared. The RuntimeException return type lets callers write "throw
     * sneakyThrow(t)", so the compiler sees that path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
