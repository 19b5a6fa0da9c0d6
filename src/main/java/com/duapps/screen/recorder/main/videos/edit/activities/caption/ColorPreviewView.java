package com.duapps.screen.recorder.main.videos.edit.activities.caption;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.duapps.gif.emoji.gifmaker.R;

/**
 * A rounded view that previews a color, drawing an edge line when the color is white
 *
 */
public class ColorPreviewView extends View {
    private Paint previewPaint;
    private Paint edgePaint;

    /**
     * Stays 0 (transparent) until setEdgeLineColor is called, so white previews show no edge until
     * then.
     */
    private int edgeColor;
    private float radius;

    public ColorPreviewView(Context context) {
        super(context);
        initPaints(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Initialize the corner radius and paints
     */
    private void initPaints(Context context) {
        Resources res = getResources();
        // The corner radius is read once at construction; changing the dimension needs a new view.
        radius = res.getDimension(R.dimen.color_preview_view_radius);
        edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        edgePaint.setStyle(Paint.Style.STROKE);
        previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int l = 0 + getPaddingLeft();
        int t = 0 + getPaddingTop();
        int r = getWidth() - getPaddingRight();
        int b = getHeight() - getPaddingBottom();
        // The fill is inset by padding. The stroke is centred on the same rectangle, so half its
        // width falls into the padding.
        RectF r1 = new RectF(l, t, r, b);
        canvas.drawRoundRect(r1, radius, radius, previewPaint);
        // This is an exact int match, so near-white or translucent white gets no edge. Other
        // colors still run the stroke draw, but with a transparent paint.
        if (previewPaint.getColor() == Color.WHITE) {
            edgePaint.setColor(edgeColor);
        } else {
            edgePaint.setColor(Color.TRANSPARENT);
        }
        canvas.drawRoundRect(r1, radius, radius, edgePaint);
    }

    /**
     * set the color of the edge-line of this view
     * @param color The color to set
     */
    public void setEdgeLineColor(int color) {
        edgeColor = color;
        invalidate();
    }

    /**
     * Set the width of the edge-line
     * @param width The width to set
     */
    public void setEdgeLineWidth(int width) {
        // A width of 0 gives Paint's one-pixel hairline, not an invisible line.
        edgePaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Set the preview color of this View
     * @param color The color to set
     */
    public void setPreviewColor(int color) {
        previewPaint.setColor(color);
        invalidate();
    }
}
