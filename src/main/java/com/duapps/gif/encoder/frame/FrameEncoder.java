package com.duapps.gif.encoder.frame;

import android.graphics.Bitmap;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.ByteArrayOutputStream;

/**
 * Encodes one GifFrame on its own, so several frames can be encoded at once. The colour
 * quantization (NeuQuant) and LZW compression are done by Glide's AnimatedGifEncoder on a
 * one-frame GIF; the frame's part of that GIF is then cut out, with the global colour table moved
 * into a local one, since every frame of the combined stream has its own table.
 */
public class FrameEncoder {

    private final int quality;
    private final int width;
    private final int height;

    /**
     * @param quality NeuQuant sampling factor, 1 (best) to 30 (fastest)
     */
    public FrameEncoder(int quality, int width, int height) {
        this.quality = quality;
        this.width = width;
        this.height = height;
    }

    /**
     * Encodes the frame and marks it ready. The end marker (no bitmap) is only marked ready. The
     * bitmap is recycled afterwards.
     *
     * @return false when the frame could not be encoded
     */
    public boolean encode(GifFrame frame) {
        if (frame.bitmap == null) {
            frame.setEncoded(null);
            return true;
        }
        frame.busy.set(true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setQuality(quality);
        encoder.setSize(width, height);
        encoder.setDelay((int) frame.delay);
        boolean written = encoder.start(stream) && encoder.addFrame(frame.bitmap) && encoder.finish();
        frame.bitmap.recycle();
        frame.bitmap = null;
        byte[] bytes = written ? extractFrame(stream.toByteArray()) : null;
        if (bytes == null) {
            frame.busy.set(false);
            return false;
        }
        frame.setEncoded(bytes);
        return true;
    }

    /**
     * Cuts the frame out of a one-frame GIF: header (6 bytes), screen descriptor (7) and global
     * colour table are dropped, the graphic control extension is kept, and the table is put after
     * the image descriptor as a local table. The trailer byte is dropped.
     */
    private static byte[] extractFrame(byte[] gif) {
        if (gif.length < 13) {
            return null;
        }
        int screenFlags = gif[10] & 0xFF;
        if ((screenFlags & 0x80) == 0) {
            return null;
        }
        int tableBits = screenFlags & 0x07;
        int tableSize = 3 * (1 << (tableBits + 1));
        int tableStart = 13;
        int position = tableStart + tableSize;
        ByteArrayOutputStream frame = new ByteArrayOutputStream(gif.length);
        // Extensions before the image (the graphic control extension) are copied as they are.
        while (position < gif.length && (gif[position] & 0xFF) == 0x21) {
            int start = position;
            position += 2;
            while (position < gif.length && gif[position] != 0) {
                position += (gif[position] & 0xFF) + 1;
            }
            position++;
            frame.write(gif, start, position - start);
        }
        if (position + 10 > gif.length || (gif[position] & 0xFF) != 0x2C) {
            return null;
        }
        // Image descriptor with the local colour table flag and size set.
        frame.write(gif, position, 9);
        frame.write(0x80 | tableBits);
        frame.write(gif, tableStart, tableSize);
        position += 10;
        int end = gif.length;
        if ((gif[end - 1] & 0xFF) == 0x3B) {
            end--;
        }
        frame.write(gif, position, end - position);
        return frame.toByteArray();
    }
}
