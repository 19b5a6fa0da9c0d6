package com.duapps.screen.recorder.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.duapps.gifmaker.GIFMakerApp;

/**
 * Helpers that size and decode bitmaps. Decoding first shrinks the image through inSampleSize, and
 * only then applies rotation and any matrix scaling.
 */
public class BitmapUtils {

    /**
     * Compute sample size.
     *
     * @param mediaSize        the original dimensions of the image.
     * @param maxTextureSize   the max length of the physical dimensions of the bitmap we want.
     * @param maxNumOfPixels   the max number of pixels that we want to use.
     * @return the sample size: a power of 2 up to 8, a multiple of 8 above.
     */
    public static int calculateSampleSize(Size mediaSize, int maxTextureSize, int maxNumOfPixels) {
        int ratio = computeSampleRatio(mediaSize, maxTextureSize, maxNumOfPixels);
        int sampleSize;
        // Ratios up to 8 become the next power of two, so 3 gives 4 and 5 gives 8. Larger ratios
        // become the next multiple of 8, so 9 gives 16 and 17 gives 24.
        if (ratio <= 8) {
            // round up to a power of 2.
            for (sampleSize = 1; sampleSize < ratio; sampleSize <<= 1) {
            }
        } else {
            // round up to a multiple of 8.
            sampleSize = (ratio + 7) / 8 * 8;
        }
        return sampleSize;
    }

    /**
     * Compute the sample ratio (no rounding) from the pixel budget and the max texture size.
     *
     * @param mediaSize      The original image dimension.
     * @param maxTextureSize the max length of the physical dimensions of the bitmap we want.
     * @param maxNumOfPixels the max number of pixels that we want to use.
     * @return the sample ratio.
     */
    private static int computeSampleRatio(Size mediaSize, int maxTextureSize, int maxNumOfPixels) {
        double w = mediaSize.getWidth();
        double h = mediaSize.getHeight();
        // A limit of -1 turns that limit off. For example, a 4000x3000 image with a 1,000,000
        // pixel budget gives ceil(sqrt(12)) = 4.
        int ratioByPixels = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int ratioByTextureSize = (maxTextureSize == -1) ? 128 : (int) Math.min(Math.floor(w / maxTextureSize),
                Math.floor(h / maxTextureSize));
        // Picks the larger of the two ratios. A disabled texture limit (128) never wins, and with
        // both limits off the result is 1.
        return (ratioByTextureSize >= ratioByPixels) ? ((maxNumOfPixels == -1 && maxTextureSize == -1) ? 1 : ((maxTextureSize != -1) ? ratioByTextureSize : ratioByPixels)) : ratioByPixels;
    }


    static public Bitmap scaleBitmap(Bitmap origin, float scale) {
        // Each dimension is truncated to an int, so a very small scale can produce a width or
        // height of 0, which createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(origin, (int) (origin.getWidth() * scale), (int) (origin.getHeight() * scale), true);
    }

    public static Bitmap decodeBitmap(String path, int reqWidth, int reqHeight) {
        // Passing -1 for both destination sides skips the final scaling step.
        return decodeBitmapScaled(path, reqWidth, reqHeight, -1, -1);
    }

    static public Bitmap decodeBitmapScaled(String path, int reqWidth, int reqHeight, int destWidth, int destHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Only the file header is read here. A 90 or 270 rotation swaps the bounds so the sample
        // size and destination limits apply to the upright image.
        Size imageSize = getFileBounds(path);
        int orientation = ExifHelper.getOrientation(path);

        if (orientation == 90 || orientation == 270) {
            int tmp = imageSize.getWidth();
            imageSize.setWidth(imageSize.getHeight());
            imageSize.setHeight(tmp);
        }

        // Only the pixel budget limits sampling. For example, 1080x1920 allows 2,073,600 pixels.
        options.inSampleSize = calculateSampleSize(imageSize, -1, reqWidth * reqHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        // Rotation runs after decoding, so it works on the already subsampled pixels.
        if (orientation == 90 || orientation == 180 || orientation == 270) {
            Matrix mat = new Matrix();
            mat.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false);
        }

        if (destWidth > 0 || destHeight > 0) {

            // A non-positive side falls back to the upright image size, so only the positive side
            // constrains the result.
            if (destWidth <= 0) {
                destWidth = imageSize.getWidth();
            }

            if (destHeight <= 0) {
                destHeight = imageSize.getHeight();
            }

            // Measured against the full-size image. For example, 4000x3000 into 1000x1000 gives 4.
            // The bitmap is rescaled only when sampling has not already reduced it that much, and
            // the scale keeps the aspect ratio inside the destination box.
            float excessRatio = (float) Math.ceil(Math.max((double) imageSize.getWidth() / destWidth, (double) imageSize.getHeight() / destHeight));
            if (excessRatio > 1.0f && excessRatio > options.inSampleSize) {
                float scale = Math.min((float) destWidth / bitmap.getWidth(), (float) destHeight / bitmap.getHeight());
                Matrix mat = new Matrix();
                mat.postScale(scale, scale);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false);
            }
        }

        return bitmap;
    }

    public static Size getResourceBounds(int resourceId) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
        // Only the dimensions are decoded and no pixels are allocated. outWidth and outHeight are
        // -1 when the decode fails.
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(GIFMakerApp.getInstance().getResources(), resourceId, opts);
        return new Size(opts.outWidth, opts.outHeight);
    }

    public static Size getFileBounds(String file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file, opts);
        return new Size(opts.outWidth, opts.outHeight);
    }
}
