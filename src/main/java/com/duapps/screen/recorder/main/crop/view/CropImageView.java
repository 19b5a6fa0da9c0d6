package com.duapps.screen.recorder.main.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A crop rectangle drawn over the editor's player. The user moves it by dragging its inside and
 * resizes it by dragging an edge or corner; it always stays inside its bounds. The rectangle is
 * kept in the bounds' pixel space, which is the video's own size, and scaled to the view on
 * drawing and touch.
 */
public class CropImageView extends View {

    /** Listener of the user's crop gestures. */
    public interface CropListener {
        /** The rectangle moved by this fraction of the bounds during a drag. */
        void onCropMoveBy(float deltaX, float deltaY);

        /** The rectangle was resized by this fraction of the bounds during a drag. */
        void onCropAdjustBy(float percWidth, float percHeight);

        /** A move drag ended. */
        void onCropMove();

        /** A resize drag ended. */
        void onCropAdjust();
    }

    private static final int EDGE_LEFT = 1;
    private static final int EDGE_TOP = 2;
    private static final int EDGE_RIGHT = 4;
    private static final int EDGE_BOTTOM = 8;
    private static final int MOVE = 16;

    /** Smallest side, in bounds pixels, that the rectangle may shrink to when limited. */
    private static final float MIN_SIZE = 32f;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchSlop;

    private final Rect bounds = new Rect();
    private final RectF cropRect = new RectF();
    private CropHandle.Location handleLocation = CropHandle.Location.On;
    private boolean limitSize;
    private CropListener listener;

    private int dragMode;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = 24 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(0xFFFFFFFF);
        maskPaint.setColor(0x99000000);
        handlePaint.setColor(0xFFFFFFFF);
    }

    /** Forgets the rectangle and its bounds. */
    public void reset() {
        bounds.setEmpty();
        cropRect.setEmpty();
        dragMode = 0;
        invalidate();
    }

    /**
     * Sets the space the rectangle lives in (the video's pixel size) and the rectangle in it;
     * the rectangle is clipped to the bounds.
     */
    public void setCropRect(Rect bounds, RectF rect) {
        this.bounds.set(bounds);
        cropRect.set(rect);
        if (!cropRect.intersect(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
            cropRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        invalidate();
    }

    public void setHandleLocation(CropHandle.Location location) {
        handleLocation = location;
        invalidate();
    }

    /** Whether the rectangle keeps a smallest size while it is resized. */
    public void setLimitSize(boolean limit) {
        limitSize = limit;
    }

    /** Returns the rectangle in bounds pixels. */
    public Rect getCropRect() {
        return new Rect(Math.round(cropRect.left), Math.round(cropRect.top),
                Math.round(cropRect.right), Math.round(cropRect.bottom));
    }

    public void setOnCropImageViewListener(CropListener listener) {
        this.listener = listener;
    }

    private float scaleX() {
        return bounds.width() > 0 ? getWidth() / (float) bounds.width() : 1f;
    }

    private float scaleY() {
        return bounds.height() > 0 ? getHeight() / (float) bounds.height() : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds.isEmpty()) {
            return;
        }
        float sx = scaleX();
        float sy = scaleY();
        float left = (cropRect.left - bounds.left) * sx;
        float top = (cropRect.top - bounds.top) * sy;
        float right = (cropRect.right - bounds.left) * sx;
        float bottom = (cropRect.bottom - bounds.top) * sy;
        // Dims the parts of the frame that the crop cuts away.
        canvas.drawRect(0, 0, getWidth(), top, maskPaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, top, left, bottom, maskPaint);
        canvas.drawRect(right, top, getWidth(), bottom, maskPaint);
        canvas.drawRect(left, top, right, bottom, framePaint);
        float radius = framePaint.getStrokeWidth() * 3;
        float inset = handleLocation == CropHandle.Location.In ? radius : 0;
        canvas.drawCircle(left + inset, top + inset, radius, handlePaint);
        canvas.drawCircle(right - inset, top + inset, radius, handlePaint);
        canvas.drawCircle(left + inset, bottom - inset, radius, handlePaint);
        canvas.drawCircle(right - inset, bottom - inset, radius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bounds.isEmpty()) {
            return false;
        }
        float sx = scaleX();
        float sy = scaleY();
        // Touch points are turned into bounds pixels.
        float x = event.getX() / sx + bounds.left;
        float y = event.getY() / sy + bounds.top;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = findDragMode(x, y, touchSlop / sx, touchSlop / sy);
                lastX = x;
                lastY = y;
                return dragMode != 0;
            case MotionEvent.ACTION_MOVE:
                if (dragMode != 0) {
                    drag(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode != 0 && listener != null) {
                    if (dragMode == MOVE) {
                        listener.onCropMove();
                    } else {
                        listener.onCropAdjust();
                    }
                }
                dragMode = 0;
                return true;
            default:
                return false;
        }
    }

    /** Returns which edges a touch at (x, y) grabs, MOVE inside the rectangle, or 0. */
    private int findDragMode(float x, float y, float slopX, float slopY) {
        int mode = 0;
        boolean inY = y >= cropRect.top - slopY && y <= cropRect.bottom + slopY;
        boolean inX = x >= cropRect.left - slopX && x <= cropRect.right + slopX;
        if (inY && Math.abs(x - cropRect.left) <= slopX) {
            mode |= EDGE_LEFT;
        } else if (inY && Math.abs(x - cropRect.right) <= slopX) {
            mode |= EDGE_RIGHT;
        }
        if (inX && Math.abs(y - cropRect.top) <= slopY) {
            mode |= EDGE_TOP;
        } else if (inX && Math.abs(y - cropRect.bottom) <= slopY) {
            mode |= EDGE_BOTTOM;
        }
        if (mode == 0 && cropRect.contains(x, y)) {
            mode = MOVE;
        }
        return mode;
    }

    /** Moves the rectangle or its grabbed edges by (dx, dy) bounds pixels, inside the bounds. */
    private void drag(float dx, float dy) {
        float width = bounds.width();
        float height = bounds.height();
        if (dragMode == MOVE) {
            float moveX = Math.max(bounds.left - cropRect.left, Math.min(dx, bounds.right - cropRect.right));
            float moveY = Math.max(bounds.top - cropRect.top, Math.min(dy, bounds.bottom - cropRect.bottom));
            cropRect.offset(moveX, moveY);
            if (listener != null) {
                listener.onCropMoveBy(moveX / width, moveY / height);
            }
            return;
        }
        float min = limitSize ? MIN_SIZE : 1f;
        float oldWidth = cropRect.width();
        float oldHeight = cropRect.height();
        if ((dragMode & EDGE_LEFT) != 0) {
            cropRect.left = clamp(cropRect.left + dx, bounds.left, cropRect.right - min);
        }
        if ((dragMode & EDGE_RIGHT) != 0) {
            cropRect.right = clamp(cropRect.right + dx, cropRect.left + min, bounds.right);
        }
        if ((dragMode & EDGE_TOP) != 0) {
            cropRect.top = clamp(cropRect.top + dy, bounds.top, cropRect.bottom - min);
        }
        if ((dragMode & EDGE_BOTTOM) != 0) {
            cropRect.bottom = clamp(cropRect.bottom + dy, cropRect.top + min, bounds.bottom);
        }
        if (listener != null) {
            listener.onCropAdjustBy((cropRect.width() - oldWidth) / width,
                    (cropRect.height() - oldHeight) / height);
        }
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(value, high));
    }
}
