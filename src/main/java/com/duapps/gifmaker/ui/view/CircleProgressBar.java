/*
 * Draws a circular progress indicator: a full background ring, plus an arc that sweeps clockwise
 * from the top in proportion to progress divided by max. The constructor reads two colors and a
 * stroke width from styled attributes and builds two stroke paints that differ only in color.
 * onSizeChanged works out the circle geometry that onDraw reads, so a size pass must come before
 * the first draw. setMax and setProgress only store their value and request a redraw through
 * postInvalidate.
 */
package com.duapps.gifmaker.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.duapps.library.ui.res.R;

/**
 * 圆形进度条
 */
public class CircleProgressBar extends View {
    private final int progressColor;
    private final int backgroundColor;
    private final int strokeWidth;

    private int radius;
    private int centerX;
    private int centerY;
    private RectF rectF;

    private int max;
    private int progress;

    private Paint progressPaint;
    private Paint backgroundPaint;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by index within R.styleable.CircleProgressBar: index 0 is the
        // progress color, 2 the background color and 1 the stroke width in pixels. Colors default
        // to transparent and the width defaults to 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        progressColor = typedArray.getColor(0, Color.TRANSPARENT);
        backgroundColor = typedArray.getColor(2, Color.TRANSPARENT);
        strokeWidth = typedArray.getDimensionPixelOffset(1, 0);

        // obtain attributes and than you should call recycle() method
        typedArray.recycle();

        initPaints(context);
    }

    private void initPaints(Context context) {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(strokeWidth);

        // The background paint copies every progress-paint setting (anti-alias, stroke style,
        // round cap and width), so only its color is set again.
        backgroundPaint = new Paint(progressPaint);
        backgroundPaint.setColor(backgroundColor);
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 背景
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

        // 进度条
        float progressAngle = (float) 360 * progress / max;
        // A start angle of -90 is twelve o'clock, so a 90-degree sweep ends at three o'clock.
        canvas.drawArc(rectF, -90, progressAngle, false, progressPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Half the stroke is subtracted because a stroke is centered on its path, and this keeps
        // it inside the view. For example, w=200, h=100 and stroke 10 give a radius of 50-5=45.
        radius = Math.min(w, h) / 2 - strokeWidth / 2;
        centerX = w / 2;
        centerY = h / 2;
        // The arc's bounding box is the square around the background circle, so the arc lies
        // exactly on the ring.
        rectF = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }
}
