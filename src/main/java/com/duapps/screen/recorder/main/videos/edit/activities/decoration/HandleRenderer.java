/*
 * Draws the selection frame of one target item, a white stroke 10 pixels outside its bounds with
 * scale, close and color bitmaps at three corners, all rotated with the target, and supplies the
 * hit rectangles the touch code tests. The pressed flags set during a touch choose between each
 * handle's normal and pressed bitmap. With no target, when hidden, or when the target is
 * invisible, nothing is drawn, and with no target each hit rectangle is empty.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.decoration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.duapps.gif.emoji.gifmaker.R;

public class HandleRenderer {
    private RectF handleBounds;
    /**
     * Set by DecorationManager.updateHandles to the selected item; it may be null.
     */
    private DecorationItem target;
    private boolean visible = true;

    // Handles states
    private boolean scalePressed = false;
    private boolean colorPressed = false;
    private boolean closePressed = false;

    // Paints
    private Paint borderPaint;
    private Paint bitmapPaint;

    private Resources resources;

    private Bitmap scaleHandle;
    private Bitmap scaleHandlePressed;
    private Bitmap closeHandle;
    private Bitmap closeHandlePressed;
    private Bitmap colorHandle;
    private Bitmap colorHandlePressed;

    public HandleRenderer(Context context) {
        resources = context.getResources();
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#ffffff"));
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke width follows screen density, so it is 1.3 density-independent pixels.
        borderPaint.setStrokeWidth(1.3f * resources.getDisplayMetrics().density );
        borderPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        // Each drawable is cast to BitmapDrawable, so these resources must be bitmap drawables or
        // the cast throws ClassCastException.
        scaleHandle = ((BitmapDrawable)resources.getDrawable(R.drawable.durec_focused_decor_handle_scale)).getBitmap();
        scaleHandlePressed = ((BitmapDrawable)resources.getDrawable(R.drawable.durec_focused_decor_handle_scale_pressed)).getBitmap();
        closeHandle = ((BitmapDrawable)resources.getDrawable(R.drawable.durec_focused_decor_handle_close)).getBitmap();
        closeHandlePressed = ((BitmapDrawable)resources.getDrawable(R.drawable.durec_focused_decor_handle_close_pressed)).getBitmap();
        colorHandle = ((BitmapDrawable)resources.getDrawable(R.drawable.durec_focused_decor_handle_color)).getBitmap();
        colorHandlePressed = ((BitmapDrawable)resources.getDrawable(R.drawable.durec_focused_decor_handle_color_pressed)).getBitmap();
    }

    // Rotates the given point around the target's center by the target's rotation and then
    // constructs the Rect of a handle centered on it.
    // Note: The rotation may change the handle real position out of the item bounds
    private RectF mapHandleBounds(float x, float y) {
        // For example, with rotation 90 around (100, 100), the corner (150, 130) maps to (70,
        // 150), and a 40 by 40 handle gets the rect from (50, 130) to (90, 170).
        float[] mappedPoint = new float[2];
        Matrix matrix = new Matrix();
        matrix.setRotate(target.getRotation(), target.getCenterX(), target.getCenterY());
        matrix.mapPoints(mappedPoint, new float[]{x, y});
        // Every handle's hit rect takes the scale bitmap's size, and the integer halving below
        // drops the remainder of an odd size.
        int width = scaleHandle.getWidth();
        int height = scaleHandle.getHeight();
        float left = mappedPoint[0] - (width / 2);
        float top = mappedPoint[1] - (height / 2);
        // The result is also kept in handleBounds and replaced on each call.
        handleBounds = new RectF(left, top, left + width, top + height);
        return handleBounds;
    }

    private void drawHandles(Canvas canvas, RectF bounds) {
        // Scale
        float handleScaleLeft = bounds.right - (scaleHandle.getWidth() / 2);
        float handleScaleTop = bounds.bottom - (scaleHandle.getHeight() / 2);
        if (scalePressed) {
            canvas.drawBitmap(scaleHandlePressed, handleScaleLeft, handleScaleTop, bitmapPaint);
        } else {
            canvas.drawBitmap(scaleHandle, handleScaleLeft, handleScaleTop, bitmapPaint);
        }

        // Close
        float handleCloseLeft = bounds.left - (closeHandle.getWidth() / 2);
        float handleCloseTop = bounds.top - (closeHandle.getHeight() / 2);
        if (closePressed) {
            canvas.drawBitmap(closeHandlePressed, handleCloseLeft, handleCloseTop, bitmapPaint);
        } else {
            canvas.drawBitmap(closeHandle, handleCloseLeft, handleCloseTop, bitmapPaint);
        }

        // Color
        float handleColorLeft = bounds.right - (colorHandle.getWidth() / 2);
        float handleColorTop = bounds.top - (colorHandle.getHeight() / 2);
        if (colorPressed) {
            canvas.drawBitmap(colorHandlePressed, handleColorLeft, handleColorTop, bitmapPaint);
        } else {
            canvas.drawBitmap(colorHandle, handleColorLeft, handleColorTop, bitmapPaint);
        }
    }

    public void draw(Canvas canvas) {
        if (isShown()) {
            RectF bounds = target.getBounds();
            // getBounds returns a new rect, so growing it here by 10 pixels on each side leaves
            // the item unchanged.
            bounds.left -= 10;
            bounds.top -= 10;
            bounds.right += 10;
            bounds.bottom += 10;
            canvas.save();
            canvas.rotate(target.getRotation(), target.getCenterX(), target.getCenterY());
            canvas.drawRect(bounds, borderPaint);
            drawHandles(canvas, bounds);
            canvas.restore();
        }
    }

    public void setTarget(DecorationItem target) {
        this.target = target;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isShown() {
        // DecorationManager's onTouchEvent ignores touches while this is false.
        return visible && target != null && target.isVisible();
    }

    public RectF getScaleHandleBounds() {
        RectF result;
        if (target == null) {
            result = new RectF();
        } else {
            RectF bounds = target.getBounds();
            // Scale is hit-tested at the bottom-right corner, close at top-left and color at
            // top-right, matching where drawHandles places them.
            result = mapHandleBounds(bounds.right, bounds.bottom);
        }
        return result;
    }

    public void setScalePressed(boolean pressed) {
        this.scalePressed = pressed;
    }

    public RectF getCloseHandleBounds() {
        RectF result;
        if (target == null) {
            result = new RectF();
        } else {
            RectF bounds = target.getBounds();
            result = mapHandleBounds(bounds.left, bounds.top);
        }
        return result;
    }

    public void setClosePressed(boolean pressed) {
        closePressed = pressed;
    }

    public RectF getColorHandleBounds() {
        RectF result;
        if (target == null) {
            result = new RectF();
        } else {
            RectF bounds = target.getBounds();
            result = mapHandleBounds(bounds.right, bounds.top);
        }
        return result;
    }

    public void setColorPressed(boolean pressed) {
        colorPressed = pressed;
    }
}
