/*
 * An ImageView that clips all its drawing, background included, to a rounded rectangle. draw
 * composites two layers: a mask layer holding the filled rounded rectangle, then an image layer
 * whose SRC_IN paint keeps image pixels only where the mask is opaque. The mask rectangle is set
 * in onLayout, so the clip matches the view's bounds only after layout.
 */
package com.duapps.giffeed.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;

import com.duapps.giffeed.log.CommonUtil;

public class RoundCornerImageView extends AppCompatImageView {

    private final RectF rect;
    private final Paint imagePaint;
    private final Paint maskPaint;
    private float cornerRadius;

    public RoundCornerImageView(Context context) {
        super(context);
        rect = new RectF();
        imagePaint = new Paint();
        maskPaint = new Paint();
        initPaints(context);
    }

    private void initPaints(Context context) {
        imagePaint.setAntiAlias(true);
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskPaint.setAntiAlias(true);
        // Only this colour's alpha affects the result, because SRC_IN replaces the mask's colour
        // with the image's.
        maskPaint.setColor(0xffe3e3e3);
        // The default radius is 8dp, rounded to whole pixels.
        cornerRadius = CommonUtil.dpToPx(context, 8);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.saveLayer(rect, maskPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, maskPaint);
        canvas.saveLayer(rect, imagePaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // Restoring the inner layer composites the image into the mask with SRC_IN; the outer
        // restore then draws the clipped result onto the canvas.
        canvas.restore();
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        rect.set(0, 0, viewWidth, viewHeight);
    }

    /**
     * The radius is taken in pixels, not dp, and the view is redrawn.
     */
    public void setRectRadius(float rect) {
        this.cornerRadius = rect;
        invalidate();
    }
}
