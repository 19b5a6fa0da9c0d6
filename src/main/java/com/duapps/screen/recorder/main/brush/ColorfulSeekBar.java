/*
 * Draws a horizontal size picker: a small hollow circle at the left end, a larger hollow circle at
 * the right, a line between them, and a filled circle at the touch point. The filled circle's
 * radius grows linearly from edgeInset to edgeWidth as it moves right. Touch events move touchX,
 * which is clamped between the two end circles' centers, and then redraw the view; on release or
 * cancel the listener receives the selected diameter. setSize goes the other way, turning a
 * diameter into touchX.
 */
package com.duapps.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.duapps.gifmaker.GIFMakerApp;

public class ColorfulSeekBar extends View {

    /**
     * Scales by the application's display density and truncates, so 10 dp at density 2.75 gives 27
     * px, not 28.
     */
    public static int dpToPx(float dp) {
        return (int) (dp * GIFMakerApp.getInstance().getResources()
                .getDisplayMetrics().density);
    }

    private Paint strokePaint;

    private void drawLeftThumb(Canvas canvas) {
        ensureStrokePaint();
        canvas.drawCircle(getPaddingLeft() + edgeInset, getHeight() / 2, edgeInset, strokePaint);
    }

    private float edgeInset;

    private float edgeWidth;

    /**
     * Maps an x position to a radius between edgeInset and edgeWidth. With edgeInset 4, edgeWidth
     * 20, width 200 and no padding, the span is 200-4-20=176, so x=92 gives (92-4)/176*16+4=12.
     * Only the low end is clamped here; onTouchEvent keeps touchX at or below the right circle's
     * center.
     */
    private float xToValue(float xUnderTouch) {
        if (xUnderTouch < getPaddingLeft() + edgeInset) {
            xUnderTouch = getPaddingLeft() + edgeInset;
        }
        float val = (xUnderTouch - getPaddingLeft() - edgeInset)
                / (getWidth() - getPaddingRight() - getPaddingLeft() - edgeInset - edgeWidth)
                * (edgeWidth - edgeInset) + edgeInset;
        return val;
    }

    private void ensureStrokePaint() {
        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(0xFFBBBBBB);
            strokePaint.setStrokeWidth(3);
        }
    }

    private void drawRightThumb(Canvas canvas) {
        ensureStrokePaint();
        canvas.drawCircle(getWidth() - getPaddingRight() - edgeWidth, getHeight() / 2, edgeWidth, strokePaint);
    }

    /**
     * Inverse of xToValue, with the radius clamped to [edgeInset, edgeWidth] first; with the
     * numbers above, radius 12 maps back to 176*(8/16)+4=92.
     */
    private float valueToX(float val) {
        if (val < edgeInset) {
            val = edgeInset;
        }
        if (val > edgeWidth) {
            val = edgeWidth;
        }
        return (getWidth() - getPaddingRight() - getPaddingLeft() - edgeInset - edgeWidth)
                * ((val - edgeInset) / (edgeWidth - edgeInset))
                + getPaddingLeft() + edgeInset;
    }

    private Paint trackPaint;

    private void ensureTrackPaint() {
        if (trackPaint == null) {
            trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setColor(0xFFBBBBBB);
            trackPaint.setStrokeWidth(4);
        }
    }

    private void drawTrack(Canvas canvas) {
        ensureTrackPaint();
        // The line starts at the left circle's right edge and stops at the right circle's left
        // edge, so it meets both outlines without crossing them.
        float startX = getPaddingLeft() + edgeInset * 2;
        float stopX = (getWidth() - getPaddingRight()) - edgeWidth * 2;
        float y = getHeight() / 2;
        canvas.drawLine(startX, y, stopX, y, trackPaint);
    }

    /**
     * -1 means no position has been chosen yet, so drawSelectedThumb draws nothing until a touch
     * or a setSize call.
     */
    private float touchX = -1;

    private Paint fillPaint;

    private void ensureFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Kept apart from fillPaint so the chosen color can be restored when the view is enabled again
     * after being drawn grey.
     */
    private int color;

    private void drawSelectedThumb(Canvas canvas) {
        ensureFillPaint();
        if (touchX < 0) {
            return;
        }
        if (isEnabled()) {
            fillPaint.setColor(color);
        } else {
            fillPaint.setColor(0xFF8A8A8A);
        }
        float radius;
        radius = xToValue(touchX);
        canvas.drawCircle(touchX, getHeight() / 2, radius, fillPaint);
    }

    public ColorfulSeekBar(Context context) {
        super(context);
        initDimens();
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimens();
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimens();
    }

    /**
     * Default radii are 2 dp on the left and 10 dp on the right; the selected radius always lies
     * between them.
     */
    private void initDimens() {
        edgeInset = dpToPx(2);
        edgeWidth = dpToPx(10);
    }

    /**
     * Takes pixel values that replace the dp defaults; touchX is not recomputed, so the same
     * position now maps to a different radius.
     */
    public void setInsets(int edgeInset, int edgeWidth) {
        this.edgeInset = edgeInset;
        this.edgeWidth = edgeWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The selected thumb is drawn last so that it covers the track and the end circles.
        drawLeftThumb(canvas);
        drawRightThumb(canvas);
        drawTrack(canvas);
        drawSelectedThumb(canvas);
    }

    public interface OnSeekBarChangeListener {

        public void onSeekBarChanged(ColorfulSeekBar colorfulSeekBar, int value);
    }

    private OnSeekBarChangeListener listener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, every event is consumed and touchX and the listener are left untouched.
        if (!isEnabled()) {
            return true;
        }
        float eventX = event.getX();
        event.getY();
        touchX = eventX;
        if (touchX < getPaddingLeft() + edgeInset) {
            touchX = getPaddingLeft() + edgeInset;
        }
        if (touchX > getWidth() - getPaddingRight() - edgeWidth) {
            touchX = getWidth() - getPaddingRight() - edgeWidth;
        }
        // Every event moves and redraws the thumb, but only ACTION_UP and ACTION_CANCEL notify the
        // listener. The radius is doubled to a diameter, so radius 12 is reported as 24.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onSeekBarChanged(this,
                            (int) (xToValue(touchX) * 2));
                }
                break;
        }
        invalidate();
        return true;
    }

    public void setColor(int color) {
        ensureFillPaint();
        this.color = color;
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
    }

    /**
     * Takes a diameter, clamps it to [2*edgeInset, 2*edgeWidth] and places touchX for half of it;
     * the listener is not called.
     */
    public void setSize(float size) {
        if (size < edgeInset * 2) {
            size = edgeInset * 2;
        } else if (size > edgeWidth * 2) {
            size = edgeWidth * 2;
        }
        touchX = valueToX(size / 2);
        invalidate();
    }
}
