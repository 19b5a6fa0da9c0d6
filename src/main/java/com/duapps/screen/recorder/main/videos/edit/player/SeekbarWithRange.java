/*
 * A seek bar that also draws two vertical marks for a playback range, and a track line from the
 * left padding up to the left mark, on top of the normal seek-bar drawing. Range ends are kept in
 * the same units as the progress max and turned into x positions by timeToX, and setMax rescales
 * them so they keep their relative place. onDraw paints the base bar, then the track, then the
 * marks, then the thumb again so it stays on top.
 */
package com.duapps.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.briromex.base.log.Logger;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.utils.DeviceUtils;

public class SeekbarWithRange extends AppCompatSeekBar {

    /**
     * Fixed at construction from the padding and thumb offset; drawThumb translates by it and by
     * the top padding.
     */
    private final int thumbStartX;
    private Paint cursorPaint;
    private Paint trackPaint;
    //播放范围
    private long rightCursor;
    /**
     * Both range ends stay within 0..max through clamp in the setters and rescaling in setMax.
     */
    private long leftCursor;

    public SeekbarWithRange(Context context) {
        this(context, null);
    }

    public SeekbarWithRange(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekbarWithRange(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources resources = getResources();

        cursorPaint = new Paint();
        cursorPaint.setColor(resources.getColor(R.color.dugif_seekbar_bg));
        cursorPaint.setStrokeWidth(resources.getDimensionPixelOffset(R.dimen
                .dugif_edit_seekbar_end_cursor_width));
        cursorPaint.setStrokeCap(Paint.Cap.ROUND);

        trackPaint = new Paint();
        trackPaint.setColor(getResources().getColor(R.color.dugif_seekbar_bg));
        trackPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen
                .dugif_edit_seekbar_height));

        thumbStartX = isLegacyThumbOffset() ? getPaddingLeft() : getPaddingLeft() -
                getThumbOffset();
    }

    private float timeToX(long time) {
        // Scales a time to pixels across the padded width in integer math before the float
        // conversion; for example, width 500, padding 25 on each side, max 1000 and time 250 give
        // 450*250/1000 = 112.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) * time / getMax();
    }

    public static int clamp(int v, int low, int hi) {
        // Limits v to low..hi; for example, clamp(1200, 0, 1000) returns 1000 and clamp(-5, 0,
        // 1000) returns 0.
        return v < low ? low : (v > hi ? hi : v);
    }

    // Samsung devices on API 19 start the thumb at the left padding without the thumb offset
    private Boolean isLegacyThumbOffset() {
        int version = Build.VERSION.SDK_INT;
        Logger.debug("SeekbarWithRange", "android version = " + version);
        return DeviceUtils.isSamsung() && version == 19;
    }

    private void drawThumb(Canvas canvas) {
        if (getThumb() != null) {
            canvas.save();
            canvas.translate(thumbStartX, getPaddingTop());
            getThumb().draw(canvas);
            canvas.restore();
        }
    }

    private void drawCursor(Canvas canvas, long cursorPosition) {
        float cursorHeight = getResources().getDimensionPixelSize(R.dimen.dugif_edit_seekbar_end_cursor_height);

        // The marks and the track are centred on the view's vertical midline.
        float y = getHeight() / 2;

        float cursorStartX = getPaddingLeft() + timeToX(cursorPosition);
        canvas.drawLine(cursorStartX, y - cursorHeight / 2, cursorStartX, y
                + cursorHeight / 2, cursorPaint);
    }

    private void drawCursors(android.graphics.Canvas canvas) {
        drawCursor(canvas, leftCursor);
        drawCursor(canvas, rightCursor);
    }

    private void drawTrack(Canvas canvas) {
        float startX = getPaddingLeft();
        // The track ends at the left mark, so it grows as the range start moves right.
        float endX = getPaddingLeft() + timeToX(leftCursor);
        float y = getHeight() / 2;

        canvas.drawLine(startX, y, endX, y, trackPaint);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTrack(canvas);
        drawCursors(canvas);
        drawThumb(canvas);
    }

    public void setLeftCursor(int time) {
        // Values outside 0..max are clamped before the redraw.
        leftCursor = SeekbarWithRange.clamp(time, 0, getMax());
        invalidate();
    }

    @Override
    public synchronized void setMax(int max) {
        // A non-positive max is replaced with 1, which also keeps the divisor in timeToX non-zero.
        if (max <= 0) {
            Logger.warn("SeekbarWithRange", "set max " + max);
            max = 1;
        }
        // Rescaling happens while getMax() still returns the old max, before super.setMax changes
        // it; for example, leftCursor 500 with old max 1000 and new max 2000 becomes 1000.
        leftCursor = leftCursor * max / getMax();
        rightCursor = rightCursor * max / getMax();
        super.setMax(max);
    }

    public void setRightCursor(int time) {
        rightCursor = SeekbarWithRange.clamp(time, 0, getMax());
        invalidate();
    }
}
