/*
 * Draws a circular progress indicator: a full base ring, an arc whose length follows the progress
 * percentage, and a centered TextView child showing the percentage. Sizes and colors are read once
 * from XML attributes in the constructor and copied into two paints that are created on first
 * draw. Each onDraw reads the current size, refreshes the text, draws the ring and then the arc,
 * and invalidates itself again. The view therefore redraws frame after frame, and the arc's start
 * moves one degree counterclockwise per frame, so the arc turns steadily.
 */
package com.duapps.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;

/**
 * 裁剪进度圆环
 */
public class CuttingProgressView extends FrameLayout {
    private TextView progressText;
    private int progress = 0;// 进度
    private RectF arcRect;
    private int circleRadius; // 圆半径
    private float circleStrokeWidth; // 底圆圈圈的宽度
    private float arcStrokeWidth; // 进度圆弧的宽度
    private int textSize; // 进度文字大小
    private int textColor; // 进度字体颜色
    private int circleColor; // 底圆颜色
    private int arcColor; // 进度圆弧颜色
    private int viewWidth = 0;// view的宽
    private int viewHeight = 0;// view的高
    /**
     * Canvas angles are degrees clockwise from the 3 o'clock position, so -90 starts the arc at 12
     * o'clock; onDraw lowers this by one every frame.
     */
    private int startAngle = -90;
    private Paint circlePaint;
    private Paint arcPaint;

    public CuttingProgressView(Context context) {
        this(context, null);
    }

    public CuttingProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CuttingProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by raw position in the styleable array, so these indices must stay
        // in step with the attribute declaration order; any attribute that is not set falls back
        // to 0.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CuttingProgressView);
        textColor = ta.getColor(6, 0);
        circleColor = ta.getColor(3, 0);
        arcColor = ta.getColor(0, 0);
        circleRadius = ta.getDimensionPixelOffset(4, 0);
        arcStrokeWidth = ta.getDimensionPixelOffset(1, 0);
        circleStrokeWidth = ta.getDimensionPixelOffset(5, 0);
        textSize = ta.getDimensionPixelOffset(2, 0);
        progressText = new TextView(context);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        progressText.setTextColor(textColor);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(progressText, layoutParams);
        ta.recycle();
        // A layout skips onDraw unless told to draw; the ring and arc are drawn there.
        setWillNotDraw(false);
        invalidate();
    }

    private void updateSize() {
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
    }

    private void drawCircle(Canvas canvas) {
        initCirclePaint();
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius, circlePaint);
    }


    /**
     * Fills the percentage through a string resource; if formatting throws, the plain number and a
     * percent sign are shown and the exception is reported instead of escaping from onDraw.
     */
    private void updateText() {
        try {
            progressText.setText(getResources().getString(R.string.durec_common_progress, progress));
        } catch (Exception e) {
            progressText.setText(progress + " %");
            UsageReporter.reportError(e, "% error", null);
        }
    }

    private void drawArc(Canvas canvas) {
        initArcPaint();
        if (arcRect == null) {
            arcRect = new RectF();
        }
        arcRect.left = viewWidth / 2 - circleRadius;
        arcRect.right = viewWidth / 2 + circleRadius;
        arcRect.top = viewHeight / 2 - circleRadius;
        arcRect.bottom = viewHeight / 2 + circleRadius;
        // A negative sweep runs counterclockwise from startAngle, and integer division truncates:
        // progress 25 gives -90, progress 1 gives -3 (from -3.6).
        int sweepAngle = -progress * 360 / 100;
        // At 0 percent a one-degree arc is still drawn, so some mark stays visible.
        if (sweepAngle == 0) {
            sweepAngle = -1;
        }
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);// 绘制进度圆弧
    }

    private void initCirclePaint() {
        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(circleColor);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(circleStrokeWidth);
        }
    }

    private void initArcPaint() {
        if (arcPaint == null) {
            arcPaint = new Paint();
            arcPaint.setAntiAlias(true);
            arcPaint.setColor(arcColor);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(arcStrokeWidth);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * Only stores the value; no invalidate is needed because onDraw keeps requesting new frames,
     * and the next one picks it up.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateSize();
        updateText();
        drawCircle(canvas);
        drawArc(canvas);
        // Requesting another draw from inside onDraw keeps the view redrawing continuously.
        invalidate();
        // Moving the start back one degree per frame makes the arc appear to rotate.
        startAngle--;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize();
    }

}
