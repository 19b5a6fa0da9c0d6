package com.duapps.screen.recorder.media.encoder.video.background;

import android.util.Pair;

/**
 * One background picture and the time range it shows in. Renderers cache a GL target per frame
 * object, so equality is identity.
 *
 * @param <T> the kind of source: a Bitmap, a file path String or an Integer drawable id
 */
public class BackgroundFrame<T> {
    public T src;
    /**
     * When set, nothing is drawn for this frame.
     */
    public boolean disabled;
    /**
     * First and last time of the range, both included; null means always.
     */
    public Pair<Long, Long> timeRange;
}
