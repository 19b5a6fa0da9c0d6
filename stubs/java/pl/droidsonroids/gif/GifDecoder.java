package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

import java.io.IOException;

/**
 * Stand-in for android-gif-drawable's GifDecoder (its native library runs only on a device): reads
 * a GIF's size, frame count and frame durations and renders frames into a caller's bitmap. The
 * decoding is done by Glide 3.7.0's pure-Java com.bumptech.glide.gifdecoder.GifDecoder.
 */
public class GifDecoder {

    private final byte[] data;
    private final GifHeader header;
    private final int frameCount;
    private com.bumptech.glide.gifdecoder.GifDecoder decoder;
    /** Index of the frame the Glide decoder rendered last, -1 before the first. */
    private int renderedIndex = -1;

    /**
     * Reads and parses the whole source.
     *
     * @throws IOException when the source cannot be read or holds no GIF frame
     */
    public GifDecoder(InputSource inputSource) throws IOException {
        data = inputSource.readBytes();
        header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK
                || header.getNumFrames() <= 0 || header.getWidth() <= 0 || header.getHeight() <= 0) {
            throw new IOException("not a readable GIF, status " + header.getStatus());
        }
        decoder = newDecoder();
        frameCount = decoder.getFrameCount();
    }

    private com.bumptech.glide.gifdecoder.GifDecoder newDecoder() {
        com.bumptech.glide.gifdecoder.GifDecoder glideDecoder =
                new com.bumptech.glide.gifdecoder.GifDecoder(new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
                    @Override
                    public Bitmap obtain(int width, int height, Bitmap.Config config) {
                        return Bitmap.createBitmap(width, height, config);
                    }

                    @Override
                    public void release(Bitmap bitmap) {
                        bitmap.recycle();
                    }
                });
        glideDecoder.setData(header, data);
        return glideDecoder;
    }

    public int getWidth() {
        return header.getWidth();
    }

    public int getHeight() {
        return header.getHeight();
    }

    public int getNumberOfFrames() {
        return frameCount;
    }

    /**
     * Display time of one frame in milliseconds.
     */
    public int getFrameDuration(int index) {
        if (index < 0 || index >= frameCount) {
            throw new IndexOutOfBoundsException("frame " + index + " of " + frameCount);
        }
        return decoder.getDelay(index);
    }

    /**
     * Display time of all frames together in milliseconds.
     */
    public int getDuration() {
        int duration = 0;
        for (int i = 0; i < frameCount; i++) {
            duration += decoder.getDelay(i);
        }
        return duration;
    }

    /**
     * Size of the source in bytes.
     */
    public long getSourceLength() {
        return data.length;
    }

    /**
     * Renders frame index, composited over the frames before it, into buffer (a mutable bitmap of
     * at least the GIF's size).
     */
    public void seekToFrame(int index, Bitmap buffer) {
        if (index < 0 || index >= frameCount) {
            throw new IndexOutOfBoundsException("frame " + index + " of " + frameCount);
        }
        // Frames build on each other, so going back starts again from the first frame with a
        // fresh decoder (a reset one would keep the last canvas).
        if (index < renderedIndex) {
            decoder = newDecoder();
            renderedIndex = -1;
        }
        Bitmap frame = null;
        while (renderedIndex < index) {
            if (frame != null) {
                frame.recycle();
            }
            decoder.advance();
            frame = decoder.getNextFrame();
            renderedIndex++;
        }
        if (frame == null) {
            // Asked for the frame rendered last time: render it again from the start.
            decoder = newDecoder();
            renderedIndex = -1;
            seekToFrame(index, buffer);
            return;
        }
        int width = Math.min(frame.getWidth(), buffer.getWidth());
        int height = Math.min(frame.getHeight(), buffer.getHeight());
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        buffer.setPixels(pixels, 0, width, 0, 0, width, height);
        frame.recycle();
    }

    /**
     * Frees the frame memory; the decoder is not used after it.
     */
    public void recycle() {
        decoder.clear();
    }
}
