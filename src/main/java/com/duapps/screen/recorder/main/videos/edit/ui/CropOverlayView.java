package com.duapps.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * An overlay laid over the editor's player that frames the area of the container it covers
 * (used for the watermark). When editable, the frame is drawn as a thin white line;
 * otherwise it draws nothing and only takes the container's size.
 */
public class CropOverlayView extends View {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean editable;
    private int containerWidth;
    private int containerHeight;

    public CropOverlayView(Context context) {
        super(context);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2f);
    }

    /** Whether the frame is shown for the user to edit. */
    public void setEditable(boolean editable) {
        this.editable = editable;
        invalidate();
    }

    /** Sets the size of the container that the overlay covers. */
    public void setContainerSize(int width, int height) {
        containerWidth = width;
        containerHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (containerWidth > 0 && containerHeight > 0) {
            setMeasuredDimension(containerWidth, containerHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (editable) {
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, framePaint);
        }
    }
}
