/*
 * Turns the images of an ImageReader surface into Bitmaps at a fixed interval. start stores a
 * SurfaceCallback and creates the reader, trying the formats in imageFormats from formatIndex
 * until one is accepted, and hands the reader's Surface to the callback. Each image delivered on
 * the listener handler's thread is either dropped to keep the interval, or copied into a Bitmap,
 * cropped, letterboxed when orientations differ and colour-corrected, then passed to
 * ImageCallback.onFrame with a millisecond timestamp. setSize and setListener must come before
 * start, since their values are read when the reader is created; stop closes the reader under the
 * same lock the capture uses.
 */
package com.duapps.screen.recorder.main.gif;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.duapps.screen.recorder.utils.Size;
import com.duapps.screen.recorder.utils.SizeAdjuster;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * 1. API19不支持，需要API21的支持
 * 2. 可以将Surface转成Bitmap
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenImageReader {
    /**
     * Null until start creates it and again after stop.
     */
    private ImageReader reader;
    // 5 为 BGRA_8888，抓取后需要交换红蓝通道
    private static int[] imageFormats = {PixelFormat.RGBA_8888, PixelFormat.RGBX_8888, PixelFormat.RGB_565, 5};
    /**
     * -1 means unset, in which case createReader uses the real display size.
     */
    private int reqWidth = -1;
    private int reqHeight = -1;
    private Context context;

    // 尝试下面的几种格式
    private int formatIndex = 0;
    private int frameIntervalMs = 100;
    /**
     * 0 means the schedule is not started yet; the next image seeds it.
     */
    private long lastFrameTime;
    private Handler handler;

    private ImageCallback listener;

    private SurfaceCallback surfaceCallback;

    public ScreenImageReader(Context context) {
        this.context = context;

    }

    private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Logger.log("SurfaceImageReader", "onImageAvailable");

            // The image that seeds the schedule is itself dropped below, because its elapsed time
            // is 0.
            if (lastFrameTime == 0) {
                lastFrameTime = System.currentTimeMillis();
            }

            // 不需要这一帧，丢掉不要，不解析成RGB
            if (System.currentTimeMillis() - lastFrameTime < frameIntervalMs) {
                // Dropped images are still acquired and closed so their buffers return to the
                // reader, which holds only two images at a time.
                synchronized (lock) {
                    if (ScreenImageReader.this.reader != null) {
                        Image img = ScreenImageReader.this.reader.acquireLatestImage();
                        if (img != null) {
                            img.close();
                        }
                    }
                }
                return;
            }

            // The schedule advances by fixed steps: with a 100 ms interval seeded at 0, images at
            // 50 and 150 are dropped, and images at 120 and 210 are kept, moving the mark to 100
            // and 200.
            lastFrameTime += frameIntervalMs;

            Frame frame = null;
            try {
                synchronized (lock) {
                    // Holding the lock keeps stop from closing the reader while its image is being
                    // copied.
                    frame = captureFrame();
                }
            } catch (OutOfMemoryError e) {
                listener.onOutOfMemory();
                return;
            }

            if (listener != null && frame != null) {
                Logger.log("SurfaceImageReader","onCallback");

                listener.onFrame(frame);
            }
        }
    };

    private final Object lock = new Object();

    /**
     * Maps a capture format to a Bitmap config, or null for formats not in the table; format 5
     * shares ARGB_8888 and has its channels fixed after capture.
     */
    private static Bitmap.Config toBitmapConfig(int pixelFormat) {
        Bitmap.Config config;
        switch (pixelFormat) {
            case PixelFormat.RGBA_8888:
            case PixelFormat.RGBX_8888:
            case 5:
                config = Bitmap.Config.ARGB_8888;
                break;
            case PixelFormat.RGB_565:
                config = Bitmap.Config.RGB_565;
                break;
            default:
                config = null;
                break;
        }
        return config;
    }

    private Frame captureFrame() {
        if (null != reader) {
            long currentTime = System.currentTimeMillis();

            // Guards against a formatIndex past the end of the table.
            if (formatIndex >= imageFormats.length) {
                Logger.log("SurfaceImageReader", "mImageFormatIndex is not exist");
                return null;
            }

            int pixelFormat = imageFormats[formatIndex];
            Bitmap.Config config = toBitmapConfig(pixelFormat);
            if (config == null) {
                Logger.log("SurfaceImageReader", "getBitmapConfig return null.");
                return null;
            } else {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    Logger.log("SurfaceImageReader", "image reader is null.");
                    return null;
                }

                Frame frame = new Frame();
                // Image timestamps are in nanoseconds; the consumer subtracts these millisecond
                // values to get frame durations.
                frame.timestamp = TimeUnit.NANOSECONDS.toMillis(image.getTimestamp());

                int width = image.getWidth();
                int height = image.getHeight();

                Logger.log("SurfaceImageReader",image.getCropRect().toString());

                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                // pixelStride maybe 4 by RGBA，4个byte表示一个像素
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();

                Bitmap bitmap;
                try {
                    // Rows may be padded, so the Bitmap is rowStride / pixelStride wide: width
                    // 720, pixelStride 4 and rowStride 2944 give 736 pixels.
                    bitmap = Bitmap.createBitmap(rowStride / pixelStride,
                            height, config);
                    bitmap.copyPixelsFromBuffer(buffer);
                    // rows may be padded, so use `rowStride / pixelStride` as bitmap width instead of <code>width</code>
                } finally {
                    // The image is closed even if Bitmap creation throws, such as the
                    // OutOfMemoryError handled in the image listener.
                    image.close();
                }

                // 去掉行尾填充和顶部区域
                Bitmap cropBmp;
                // A copy is made only when rows are padded or top rows must be cut; it keeps the
                // first width columns and drops cropTop rows from the top.
                if (width * pixelStride != rowStride || cropTop > 0) {
                    cropBmp = Bitmap.createBitmap(bitmap, 0, cropTop, width, height - cropTop);
                } else {
                    cropBmp = bitmap;
                }
                // 回收掉
                if (cropBmp != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                Point displaySize = DeviceUtils.getDisplaySize(context);

                Bitmap resampledBmp;
                // A negative product means one size is landscape and the other portrait: display
                // 1080x1920 (-840) and capture 1280x720 (560) give a negative product and are
                // letterboxed.
                if ((displaySize.x - displaySize.y) * (width - height) < 0) {
                    // letterbox, display横竖和录屏的横竖不一致
                    resampledBmp = letterbox(cropBmp, width, height);
                    cropBmp.recycle();
                } else {
                    resampledBmp = cropBmp;
                }

                if (pixelFormat == PixelFormat.RGBX_8888) {
                    // For RGBX the fourth byte carries no alpha, so the Bitmap is marked opaque.
                    resampledBmp.setHasAlpha(false);
                } else if (pixelFormat == 5) {
                    // swapRedBlue draws through a Canvas, which needs a mutable Bitmap, so an
                    // immutable one is replaced by a mutable ARGB_8888 copy.
                    if (!resampledBmp.isMutable()) {
                        Bitmap mutableBmp = resampledBmp.copy(Bitmap.Config.ARGB_8888, true);
                        resampledBmp.recycle();
                        resampledBmp = mutableBmp;
                    }
                    swapRedBlue(resampledBmp);
                }

                long cost = System.currentTimeMillis() - currentTime;

                Logger.log("SurfaceImageReader", "cost " + cost + "ms");

                frame.bitmap = resampledBmp;

                return frame;
            }
        } else {
            Logger.log("SurfaceImageReader", "image reader is null.");
            return null;
        }
    }

    /**
     * Cautious: Can only do on the bitmap which 100% opaque
     */
    private static void swapRedBlue(Bitmap src) {
        // The first row takes red output from blue input and the third takes blue output from red
        // input; green and alpha pass through unchanged.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0,
        });
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        Canvas canvas = new Canvas(src);
        // The Bitmap is drawn onto its own Canvas through the colour filter, rewriting its pixels
        // in place.
        canvas.drawBitmap(src, 0, 0, paint);
        canvas.save();
    }

    /**
     * Returns a new black width x height Bitmap holding the region given by SizeAdjuster; the
     * caller keeps ownership of, and recycles, the source.
     */
    private static Bitmap letterbox(Bitmap bitmap, int width, int height) {
        Bitmap resampledBmp;
        // letterbox,
        resampledBmp = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resampledBmp);
        canvas.drawARGB(255, 0, 0, 0);

        // src size
        Size src = new Size(width, height);
        // dst
        Size dst = new Size(height, width);

        // The returned rect is used as fractions of width and height, and the same region is
        // copied from the source to the output.
        RectF rectF = SizeAdjuster.computeFitRect(src, dst);

        Rect rect = new Rect((int) (rectF.left * width),
                (int) (rectF.top * height),
                (int) (rectF.right * width),
                (int) (rectF.bottom * height));

        canvas.drawBitmap(bitmap, rect,
                new RectF(rectF.left * width, rectF.top * height,
                        rectF.right * width, rectF.bottom * height), null);
        return resampledBmp;
    }

    /**
     * Closing the reader and nulling the field lets createReader build a new one.
     */
    private void releaseReader() {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    private void createReaderWithFallback() {
        // Starting at formatIndex, formats rejected with UnsupportedOperationException are
        // skipped: if RGBA_8888 fails, RGBX_8888 is tried next, and the first success is stored in
        // formatIndex.
        for (int i = formatIndex; i < imageFormats.length; i++) {
            try {
                createReader(imageFormats[i]);
                formatIndex = i;
                break;
            } catch (UnsupportedOperationException e) {
                Logger.log("SurfaceImageReader","UnsupportedOperationException, try next"+e);
            } catch (Exception e){
                // Any other exception, such as a rethrown SecurityException, ends the search
                // without a reader.
                Logger.log("SurfaceImageReader","Exception, exit"+e);
                break;
            }

        }
    }

    private void createReader(int format){
        // Does nothing if a reader already exists.
        if (reader == null) {
            try {
                // if have reqWidth, reqHeight, use them
                int width = reqWidth;
                int height = reqHeight;

                if (width <= 0 || height <= 0) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
                    width = metrics.widthPixels;
                    height = metrics.heightPixels;
                }

                // Holds at most two images at a time; callbacks run on the handler given to
                // setListener.
                reader = ImageReader.newInstance(width, height, format, 2);
                reader.setOnImageAvailableListener(imageAvailableListener, handler);

                if (null != surfaceCallback) {
                    // The Surface is handed to the callback for each reader that is created
                    // successfully.
                    this.surfaceCallback.onSurfaceReady(reader.getSurface());
                }

            } catch (SecurityException e) {
                Logger.error("SurfaceImageReader", e.getMessage());
                // stop closes any partly set up reader, so the reader field is null again before
                // the exception leaves.
                stop();
                throw e;
            } catch (Exception e) {
                Logger.error("SurfaceImageReader","Invalid image format " + format);
                stop();
                // Other failures become UnsupportedOperationException, which makes the fallback
                // try the next format.
                throw new UnsupportedOperationException("Invalid image format " + format);
            }
        }
    }

    /**
     * 停止抓取
     */
    public void stop(){
        // Same lock as captureFrame, so the reader is never closed mid-capture.
        synchronized (lock) {
            releaseReader();
        }
    }

    public void setFrameInterval(int frameIntervalMs) {
        this.frameIntervalMs = frameIntervalMs;
        // Resetting the mark makes the next image restart the schedule with the new interval.
        this.lastFrameTime = 0;
    }

    /**
     * 录屏大小
     */
    public void setSize(int width, int height) {
        // Non-positive sizes are ignored, leaving the previous size or the display size in use.
        if (width > 0 && height > 0) {
            if (width != reqWidth || height != reqHeight) {
                reqWidth = width;
                reqHeight = height;
            }
        }
    }

    public void setListener(ImageCallback listener, Handler handler) {
        // The handler is read only when the reader is created, so it must be set before start.
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * @param callback，开始录屏后
     */
    public void start(SurfaceCallback callback) {
        // The callback is stored first because createReader calls it as soon as a reader exists.
        this.surfaceCallback = callback;
        createReaderWithFallback();
    }

    /**
     * Rows cut from the top of each frame in captureFrame; 0 keeps the full height.
     */
    private int cropTop;

    /**
     * @param cropTop，截屏时可以直接不要已经确定不要的顶部区域
     */
    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    /**
     * 图像抓取数据信息回调监听
     */
    public interface ImageCallback {
        /**
         * 回调
         * @param frame，帧消息
         */
        void onFrame(Frame frame);

        /**
         * 内存异常
         */
        void onOutOfMemory();
    }

    /**
     * 获取Surface
     */
    public interface SurfaceCallback {
        void onSurfaceReady(Surface surface);
    }

    /**
     * Ownership of the bitmap passes to the onFrame receiver, which must recycle it.
     */
    public static class Frame {
        /**
         * 时间戳（毫秒）
         */
        public long timestamp;
        /**
         * bitmap抓取
         */
        public Bitmap bitmap;
    }

}
