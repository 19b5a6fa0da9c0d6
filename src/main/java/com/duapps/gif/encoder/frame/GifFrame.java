package com.duapps.gif.encoder.frame;

import android.graphics.Bitmap;

import com.briromex.base.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One frame of a MultiThreadGifEncoder stream: the bitmap to encode, its delay, and once a
 * FrameEncoder is done with it, its encoded GIF bytes (graphic control extension, image descriptor
 * with a local colour table, LZW data). A delay of -1 marks the end of the stream.
 */
public class GifFrame {

    /** Display time in milliseconds, or -1 for the end marker. */
    public long delay;

    public Bitmap bitmap;

    /** Set once the frame may be written: encoded, failed, or the end marker. */
    public final AtomicBoolean ready = new AtomicBoolean(false);

    /** Set while an encoder works on the frame. */
    public final AtomicBoolean busy = new AtomicBoolean(false);

    private byte[] encoded;

    /**
     * Keeps the encoded bytes and lets the flush thread write them.
     */
    void setEncoded(byte[] bytes) {
        encoded = bytes;
        busy.set(false);
        ready.set(true);
    }

    /**
     * A frame that could not be encoded is left out of the file, but still marked ready so the
     * frames after it are written.
     */
    public void onEncodeFailed() {
        encoded = null;
        busy.set(false);
        ready.set(true);
    }

    /**
     * Writes the encoded frame; a failed frame writes nothing.
     */
    public void writeTo(OutputStream output) {
        if (encoded == null) {
            return;
        }
        try {
            output.write(encoded);
        } catch (IOException e) {
            Logger.error("GifFrame", "cant write frame", e);
        }
        encoded = null;
    }
}
