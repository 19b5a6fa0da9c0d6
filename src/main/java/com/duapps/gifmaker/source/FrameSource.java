package com.duapps.gifmaker.source;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Base for anything that can serve frames for a timeline. Width and height are the display size,
 * so a rotated video reports them swapped.
 */
public abstract class FrameSource {

    private int width;
    private int height;
    /**
     * Stays -1 until a decoder records how many input frames produced this source.
     */
    private int sourceFrames = -1;


    public abstract Uri getUri();

    //get a frame at sepcfic time, must decode ,might not thread safe
    //or return cached frame
    //time < 0 or time > duration

    /**
     * @param timeMillis 即时刻的时间，最终希望在对应时刻播放到的时间
     * @param wantExact  false means provide keyframe is ok, true means exact needed
     */
    public abstract Frame getFrame(long timeMillis, boolean wantExact);

    public abstract long getDuration();

    public abstract void release();

    public abstract int getFrameCount();


    public int getWidth() {
        return width;
    }

    public void setWidth(int encWidth) {
        width = encWidth;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int encHeight) {
        this.height = encHeight;
    }

    public int getSourceFrames() {
        return sourceFrames;
    }

    public void setSourceFrames(int sourceFrames) {
        this.sourceFrames = sourceFrames;
    }

    /**
     * Non-static inner class, so every Frame belongs to a FrameSource instance. Its constructor is
     * package-private, so only this package creates frames.
     */
    public class Frame {
        private Bitmap bitmap;

        //would be -1 if not exact
        private long timestamp = -1;

        public Bitmap getBitmap() {
            return bitmap;
        }

        Frame() {

        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
