package com.duapps.screen.recorder.media.video.effect.decoration.item;

import android.util.Pair;

/**
 * One decoration (a caption or a picture) laid over the video: what it shows, when, where and how
 * big. Drawers cache a GL target per config object, so equality is identity.
 *
 * @param <T> the source: a text TextConfig or a Bitmap
 */
public class DecorationConfig<T> {
    public T src;
    /**
     * First and last presentation time in microseconds, both included; null means always.
     */
    public Pair<Long, Long> range;
    /**
     * Centre and size: fractions of the surface when ratio is set, pixels otherwise. Text
     * targets overwrite width and height with the measured text.
     */
    public float centerX;
    public float centerY;
    public float width;
    public float height;
    /**
     * Degrees, turned about the centre.
     */
    public float rotation;
    public boolean ratio;

    @Override
    public String toString() {
        return "Decoration(" + src + " range:" + range + " center:" + centerX + "," + centerY
                + " size:" + width + "x" + height + " rotation:" + rotation + " ratio:" + ratio + ")";
    }
}
