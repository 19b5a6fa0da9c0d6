package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for android-gif-drawable's GifDrawable (its native library runs only on a device): a
 * Drawable that shows a GIF file and animates through its frames on the main looper, each frame for
 * its own duration. Frames are rendered by the stand-in GifDecoder (Glide's pure-Java decoder).
 * It starts animating as soon as it is made: the edit result screen sets its GIF through
 * GifImageView.setImageURI and never calls start(), while the feed's views call stop() and start()
 * to pause and resume it.
 */
public class GifDrawable extends Drawable implements Animatable {

    private final GifDecoder decoder;
    private final Bitmap buffer;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advanceTask = new Runnable() {
        @Override
        public void run() {
            advance();
        }
    };
    private int frameIndex;
    private int loopCount;
    private int loopsDone;
    private boolean running;
    private boolean recycled;

    public GifDrawable(File file) throws IOException {
        this(file.getPath());
    }

    public GifDrawable(String filePath) throws IOException {
        decoder = new GifDecoder(new InputSource.FileSource(filePath));
        buffer = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
        decoder.seekToFrame(0, buffer);
        start();
    }

    /**
     * Shows the next frame and plans the one after it. After the last frame of the last loop the
     * animation stays on that frame.
     */
    private void advance() {
        if (!running || recycled) {
            return;
        }
        int next = frameIndex + 1;
        if (next >= decoder.getNumberOfFrames()) {
            loopsDone++;
            if (loopCount > 0 && loopsDone >= loopCount) {
                running = false;
                return;
            }
            next = 0;
        }
        frameIndex = next;
        decoder.seekToFrame(frameIndex, buffer);
        invalidateSelf();
        scheduleNext();
    }

    private void scheduleNext() {
        if (decoder.getNumberOfFrames() > 1) {
            handler.postAtTime(advanceTask, this,
                    SystemClock.uptimeMillis() + decoder.getFrameDuration(frameIndex));
        }
    }

    @Override
    public void start() {
        if (running || recycled) {
            return;
        }
        running = true;
        loopsDone = 0;
        scheduleNext();
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Stops the animation and frees the frame buffer; the drawable draws nothing afterwards.
     */
    public void recycle() {
        stop();
        recycled = true;
        buffer.recycle();
    }

    public int getNumberOfFrames() {
        return decoder.getNumberOfFrames();
    }

    /**
     * How many times the animation plays before it stops; 0 plays forever.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!recycled) {
            canvas.drawBitmap(buffer, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
