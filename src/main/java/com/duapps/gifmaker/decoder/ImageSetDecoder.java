/*
 * Turns an ordered list of still images into a temporary MP4 with one video frame per image, each
 * shown for a fixed duration or for a duration supplied per index. Each image is measured, decoded
 * with its EXIF orientation applied, downsampled toward the output size chosen from the first
 * image, and passed to a FrameEncoder. Progress comes from the encoder's time callbacks, measured
 * against an estimate at 25 frames per second. decode resets the cancelled flag, and a cancel from
 * another thread stops the loop and makes decode release the encoded file and return null.
 */
package com.duapps.gifmaker.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.duapps.gifmaker.decoder.ImageDecoder;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.encode.FrameEncoder;
import com.duapps.gifmaker.source.FrameSource;
import com.duapps.gifmaker.source.TempFileFrameSource;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.utils.Size;
import com.duapps.screen.recorder.utils.SizeAdjuster;
import com.briromex.base.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ImageSetDecoder implements ImageDecoder {

    private volatile boolean cancelled;
    /**
     * Default display time per image in milliseconds, used whenever durationProvider is null.
     */
    private long frameDuration;

    /**
     * Optional per-index durations. When set, they replace frameDuration both in the progress
     * estimate and for each frame added.
     */
    private FrameDurationProvider durationProvider;

    public ImageSetDecoder(long frameDuration) {
        this.frameDuration = frameDuration;
    }

    /**
     * Reads only the bounds, then swaps width and height for a 90 or 270 degree orientation. A
     * 4000x3000 photo tagged ROTATE_90 therefore reports 3000x4000.
     */
    private Size readSize(String path) {
        int rotation = readRotation(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (rotation % 180 != 0) {
            return new Size(options.outHeight, options.outWidth);
        } else {
            return new Size(options.outWidth, options.outHeight);
        }
    }

    /**
     * Maps the EXIF orientation tag to degrees. Mirrored or unknown values and unreadable files
     * leave 0, so the image is used as stored.
     */
    private int readRotation(String path) {
        int rotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_UNDEFINED:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    Logger.warn("get exit rotation tag:" + exifOrientation);
            }
        } catch (IOException e) {
            //could have io exception
            Logger.warn("cant read exif");
            UsageReporter.reportError(e, "cant read exif", null);
        }
        return rotate;
    }

    @Override
    public FrameSource decode(String[] inputPath, final ProgressListener progressListener) {
        cancelled = false;
        // Fewer than two paths are only logged. An empty array fails on the index below.
        if (inputPath.length <= 1) {
            Logger.debug("path size should larger then 1" + inputPath.length);
        }
        // The output size is chosen from the first image alone and applies to every later image.
        Size size = readSize(inputPath[0]);

        Size outputSize = SizeAdjuster.adjust(new Size(size.getWidth(), size.getHeight()));

        final int originWidth = size.getWidth();
        final int originHeight = size.getHeight();

        if (outputSize.getHeight() < 10 || outputSize.getWidth() < 10) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "input file size error!%d %d to %d %d", originWidth, originHeight, outputSize.getWidth(), outputSize.getHeight()));
        }

        final int width = outputSize.getWidth();
        final int height = outputSize.getHeight();

        //make a progress callback
        String outputPath = FileUtil.getPermanentDir() + "/" + System.currentTimeMillis() + ".mp4";
        FrameEncoder encoder = new FrameEncoder(width, height, outputPath);

        // Estimated at 25 fps: 200 ms per image over 10 images gives 200 * 10 * 25 / 1000 = 50.
        // With a provider, the per-index sum in milliseconds is used instead.
        int videoFrameTotal = (int) (frameDuration * inputPath.length * 25 / 1000);

        if (durationProvider != null) {
            int totalMs = 0;
            for (int i = 0; i < inputPath.length; i++) {
                totalMs += durationProvider.getFrameDuration(i);
            }
            videoFrameTotal = (totalMs * 25 / 1000);
        }
        final int[] counter = {0};
        // One extra unit is added on top of the estimate, and the counter rises by one per
        // callback. The full total is reported only after a successful finish.
        final int progressTotal = videoFrameTotal + 1;
        encoder.setTimeListener(new FrameEncoder.TimeListener() {
            @Override
            public void onTimeUpdate(long timeMs, boolean needSet) {
                if (needSet) {
                    Logger.warn("cant have audio");
                }
                counter[0] = counter[0] + 1;
                progressListener.onProgress(counter[0], progressTotal);
            }
        });

        // A failed prepare releases the encoder and rethrows with the target size.
        try {
            encoder.prepare();
        } catch (IllegalArgumentException e) {
            Logger.error("ImageSetDecoder", e);
            encoder.release();
            throw new IllegalArgumentException(String.format(Locale.US, "failed on init codec for size w%d h%d ",
                    width, height), e);
        }
        int frameCount = inputPath.length;

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        for (int i = 0; i < inputPath.length; i++) {
            if (cancelled) {
                break;
            }
            String path = inputPath[i];
            Size imageSize = readSize(path);
            // The sample size is the larger size ratio truncated to int. 4000x3000 into 1000x750
            // gives 4, while any image under twice the output size gives 1 or 0, which
            // BitmapFactory treats as no downsampling. BitmapFactory rounds other values down to a
            // power of two.
            options.inSampleSize = (int) Math.max(imageSize.getWidth() / (float) width, imageSize.getHeight() / (float) height);
            int rotation = readRotation(path);

            bitmap = BitmapFactory.decodeFile(path, options);
            // One undecodable image aborts the whole set: the encoder is released and the partial
            // output deleted.
            if (bitmap == null) {
                encoder.release();
                //noinspection ResultOfMethodCallIgnored
                new File(outputPath).delete();
                throw new IllegalArgumentException("failed to decode image " + path);
            }

            //rotate with exif
            if (rotation != 0) {
                // The rotation is about the bitmap centre, and createBitmap returns a new bitmap,
                // so the decoded one is recycled and replaced.
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                Bitmap rotationBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                bitmap = rotationBitmap;
            }

            long duration = frameDuration;
            if (durationProvider != null) {
                duration = durationProvider.getFrameDuration(i);
            }
            encoder.addFrame(bitmap, duration);
            // Every bitmap but the last is recycled right after use. The last stays referenced for
            // the final hold. A cancel partway through leaves bitmap null, so no hold is added.
            if (i != inputPath.length - 1) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        //final hold
        if (bitmap != null) {
            encoder.addFrame(bitmap, 1);
            bitmap.recycle();
        }

        encoder.awaitFinish();
        encoder.release();
        // This path has no empty-file check. If TempFileFrameSource rejects the file, it is
        // deleted and the exception rethrown.
        FrameSource imageSequence;
        try {
            imageSequence = new TempFileFrameSource(outputPath);
        } catch (IllegalArgumentException e) {
            //意味着输出文件有问题
            Logger.error("ImageSetDecoder", "bad encoded file", e);
            //noinspection ResultOfMethodCallIgnored
            new File(outputPath).delete();
            throw e;
        }

        // A cancel during encoding still discards the result, and release deletes the temp file.
        if (cancelled) {
            imageSequence.release();
            imageSequence = null;
        } else {
            progressListener.onProgress(progressTotal, progressTotal);
            imageSequence.setSourceFrames(frameCount);
        }

        return imageSequence;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * Gives a duration in milliseconds for the image at an index. It is queried once per image for
     * the estimate and again while encoding.
     */
    public interface FrameDurationProvider {
        long getFrameDuration(int index);
    }
}
