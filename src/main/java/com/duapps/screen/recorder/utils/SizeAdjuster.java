package com.duapps.screen.recorder.utils;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

/**
 * Size rules of the encoders: sides rounded down to even numbers (what the H.264 encoder takes),
 * scaling to a target short side, and fitting one size centred inside another.
 */
public class SizeAdjuster {
    /** Sides below this many pixels can't be encoded. */
    private static final int MIN_SIDE = 10;

    private SizeAdjuster() {
    }

    /**
     * Returns a new size with both sides rounded down to even numbers.
     */
    public static Size adjust(Size size) {
        return new Size(size.getWidth() & ~1, size.getHeight() & ~1);
    }

    /**
     * Scales size down so that its short side is shortSide (keeping its aspect ratio; a smaller
     * size is not scaled up), then rounds the sides down to even numbers.
     */
    public static Size adjust(Size size, int shortSide) {
        int width = size.getWidth();
        int height = size.getHeight();
        int currentShort = Math.min(width, height);
        if (shortSide > 0 && currentShort > shortSide) {
            float scale = shortSide / (float) currentShort;
            width = Math.round(width * scale);
            height = Math.round(height * scale);
        }
        return adjust(new Size(width, height));
    }

    /**
     * The rectangle that src takes when it is scaled to fit inside frame and centred, as
     * fractions (0..1) of the frame's width and height.
     */
    public static RectF computeFitRect(Size frame, Size src) {
        float frameRatio = frame.getWidth() / (float) frame.getHeight();
        float srcRatio = src.getWidth() / (float) src.getHeight();
        if (srcRatio > frameRatio) {
            // Wider than the frame: full width, bars above and below.
            float heightFraction = frameRatio / srcRatio;
            float top = (1f - heightFraction) / 2f;
            return new RectF(0f, top, 1f, top + heightFraction);
        }
        // Taller than (or as tall as) the frame: full height, bars left and right.
        float widthFraction = srcRatio / frameRatio;
        float left = (1f - widthFraction) / 2f;
        return new RectF(left, 0f, left + widthFraction, 1f);
    }

    /**
     * The pixel size of an image or GIF file, read from its header; 0x0 when it can't be read.
     */
    public static Size fromPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Size(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * True when the size, once adjusted, still has both sides of at least 10 pixels.
     */
    public static boolean isValid(Size size) {
        if (size == null) {
            return false;
        }
        Size adjusted = adjust(size);
        return adjusted.getWidth() >= MIN_SIDE && adjusted.getHeight() >= MIN_SIDE;
    }
}
