package com.duapps.gifmaker.encoder;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.util.Random;

/**
 * Frames and GIF files for the GIF engine's tests.
 */
public final class TestGifs {

    private TestGifs() {
    }

    /**
     * A frame whose left half is one colour and right half another.
     */
    public static Bitmap halves(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(left);
        canvas.drawRect(0, 0, width / 2f, height, paint);
        paint.setColor(right);
        canvas.drawRect(width / 2f, 0, width, height, paint);
        return bitmap;
    }

    /**
     * Writes a GIF with BasicEncoder, the way the camera and the editor do: frame i is
     * halves(left[i], right[i]) shown for delays[i] ms.
     */
    public static File writeGif(File file, int width, int height, int[] left, int[] right, long[] delays)
            throws Exception {
        BasicEncoder encoder = new BasicEncoder(6, 7, 6);
        encoder.open(width, height, file.getPath());
        encoder.onStart();
        for (int i = 0; i < delays.length; i++) {
            Bitmap frame = halves(width, height, left[i], right[i]);
            encoder.onFrame(frame, delays[i]);
            frame.recycle();
        }
        encoder.onStop();
        return file;
    }

    /**
     * A 160x120 GIF of frames of random pixels, 100 ms each. Random pixels do not compress, so
     * the file is large for its size.
     */
    public static File noiseGif(File file, int frames) throws Exception {
        Random random = new Random(7);
        BasicEncoder encoder = new BasicEncoder(6, 7, 6);
        encoder.open(160, 120, file.getPath());
        for (int i = 0; i < frames; i++) {
            int[] pixels = new int[160 * 120];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = 0xFF000000 | random.nextInt(0x1000000);
            }
            encoder.onFrame(Bitmap.createBitmap(pixels, 160, 120, Bitmap.Config.ARGB_8888), 100);
        }
        encoder.onStop();
        return file;
    }

    /**
     * Asserts that two opaque colours differ by at most tolerance in each channel.
     */
    public static void assertColourNear(int expected, int actual, int tolerance) {
        boolean near = Color.alpha(actual) == 255
                && Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
        assertTrue(String.format("expected %08x, got %08x", expected, actual), near);
    }
}
