/*
 * Renders a trimming bar: up to ten thumbnails fill a track, two cursor bitmaps bound a selected
 * range, a semi-transparent mask shades either the outside or the inside of that range, and two
 * lines frame it. Each cursor is kept both as a pixel x and as a value in 0..max; every change
 * converts one into the other, clamps both, then notifies listeners with a flag that tells touch
 * from code. The bar draws none of its own content until setPendingValues has been called, and the
 * pending values are applied inside onDraw once the width is known. Touch input grabs the cursor
 * under the finger and drags it.
 */
package com.duapps.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.duapps.gif.emoji.gifmaker.R;

import java.util.ArrayList;
import java.util.List;

public class RangeSeekBar extends View {

    /**
     * Extra grab slack on each side of a cursor, in pixels; it is computed once, from the system
     * display metrics, when the class loads.
     */
    private static final int cursorMargin = dpToPx(4) + 6;
    private List<Bitmap> thumbnails;
    private RectF thumbRect;
    private int maskMode;
    private RectF leftCursorRect;
    private RectF rightCursorRect;
    /**
     * Cursor values in the same units as max; clamping keeps left within 0..right and right within
     * left..max.
     */
    private int leftCursorValue, rightCursorValue;
    private List<OnCursorChangeListener> cursorListeners;
    private long max = 60 * 1000;
    /**
     * Width of the view as seen by the last onDraw; every position and value conversion uses it.
     */
    private int totalWidth;
    /**
     * leftCursorX is the right edge of the left cursor bitmap and rightCursorX the left edge of
     * the right one, so both bitmaps sit outside the selected span.
     */
    private int leftCursorX;
    private int rightCursorX;
    private Drawable normalCursor;
    private Drawable pressedCursor;
    private boolean initialized = false;
    /**
     * -1 means nothing is pending, so -1 itself can never be requested through setPendingValues.
     */
    private int pendingLeftValue = -1;
    private int pendingRightValue = -1;
    private CursorType cursorStatus = CursorType.LEFT;
    /**
     * 0 means no cursor is grabbed, 1 the left cursor, 2 the right one, matching the codes from
     * hitTest.
     */
    private int dragMode = 0;
    private InteractionListener interactionListener;
    private Paint bitmapPaint;
    private Paint linePaint;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbnails = new ArrayList<Bitmap>();
        thumbRect = new RectF();
        maskMode = 1;
        leftCursorRect = new RectF();
        rightCursorRect = new RectF();
        cursorListeners = new ArrayList<OnCursorChangeListener>();
        this.loadCursors(context);
    }

    /**
     * Maps a pixel x to a value by its offset from the track start. Example: padding 0, cursor
     * width 20 and total width 540 give a 500 px track; with max 60000, x = 270 yields (250 *
     * 60000) / 500 = 30000. A zero-width track yields 0.
     */
    private int xToValue(int x) {
        int width = getTrackWidth();
        return width == 0 ? 0 : (int) (((x - getCursorWidth() - getPaddingLeft()) * max) / width);
    }

    /**
     * Inverse of xToValue: with the same numbers, value 30000 maps back to 20 + 500 * 30000 /
     * 60000 = 270.
     */
    private int valueToX(long value) {
        return max <= 0 ? 0 : getPaddingLeft() + getCursorWidth() + (int) (getTrackWidth() * value / max);
    }

    /**
     * Only a BitmapDrawable yields a bitmap; any other drawable gives null, and that cursor is
     * then skipped when drawing.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    private void loadCursors(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        normalCursor = resources.getDrawable(R.drawable.durec_cut_rangebar_cursor_normal);
        pressedCursor = resources.getDrawable(R.drawable.durec_cut_rangebar_cursor_press);
    }

    private void drawThumbnails(Canvas canvas) {
        int size = thumbnails.size();
        if (size == 0) {
            return;
        }

        // The track is split into ten equal slots; onMeasure rounds the track width to a multiple
        // of ten so the slots fill it exactly. Thumbnails past the tenth are not drawn, and with
        // fewer than ten the rest of the track stays empty.
        int unitWidth = getTrackWidth() / 10;
        int x = getPaddingLeft() + getCursorWidth();

        for (int i = 0; i < Math.min(size, 10); i++) {
            Bitmap thumb = thumbnails.get(i);
            int nextX = x + unitWidth;

            thumbRect.left = x;
            thumbRect.right = nextX;
            thumbRect.top = getContentTop() + dpToPx(2);
            thumbRect.bottom = getContentBottom() - dpToPx(2);
            // Each bitmap is stretched into its slot, inset 2 dp from the top and bottom of the
            // content area.
            canvas.drawBitmap(thumb, null, thumbRect, bitmapPaint);
            x = nextX;
        }
    }

    private void notifyLeftChanged(boolean actively) {
        for (OnCursorChangeListener listener : this.cursorListeners) {
            listener.onLeftCursorChanged(this, leftCursorValue,
                    actively);
        }
    }

    public static boolean isBetween(int value, int min, int max) {
        return value > min && value < max;
    }

    /**
     * Returns 0 for no cursor, 1 for left and 2 for right, with exclusive bounds. The exact bitmap
     * areas are tested first, then zones widened by cursorMargin on both sides. Left is checked
     * before right each time, so where the widened zones overlap because the cursors are close,
     * the left cursor wins.
     */
    private int hitTest(int x) {
        int mode = 0;
        int width = getCursorWidth();

        if (isBetween(x, leftCursorX - width, leftCursorX)) {
            mode = 1;
        } else if (isBetween(x, rightCursorX, rightCursorX + width)) {
            mode = 2;
        }

        if ((mode == 0) && isBetween(x, leftCursorX - width - cursorMargin, leftCursorX + cursorMargin)) {
            mode = 1;
        }

        if ((mode == 0) && isBetween(x, rightCursorX - cursorMargin, rightCursorX + width + cursorMargin)) {
            mode = 2;
        }

        return mode;
    }

    private static int dpToPx(int dp) {
        Resources resources = Resources.getSystem();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Mode 0 shades the selected span, mode 1 shades the track outside it, and any other mode
     * draws no mask.
     */
    private void drawMask(Canvas canvas) {
        if (maskPaint == null) {
            maskPaint = new Paint();
            maskPaint.setColor(0xA0000000);
        }
        if (maskMode == 0) {
            canvas.drawRect(leftCursorX, getContentTop() + dpToPx(2), rightCursorX, getContentBottom() - dpToPx(2), maskPaint);
        } else if (maskMode == 1) {
            int left = getCursorWidth() + getPaddingLeft();
            int right = getTrackWidth() + getCursorWidth() + getPaddingLeft();
            canvas.drawRect(left, getContentTop() + dpToPx(2), leftCursorX, getContentBottom() - dpToPx(2),
                    maskPaint);
            canvas.drawRect(rightCursorX, getContentTop() + dpToPx(2), right, getContentBottom() - dpToPx(2),
                    maskPaint);
        }
    }

    private Paint maskPaint;

    private void notifyRightChanged(boolean actively) {
        for (OnCursorChangeListener listener : this.cursorListeners) {
            listener.onRightCursorChanged(this, rightCursorValue,
                    actively);
        }
    }

    private boolean clampLeft() {
        boolean clamped = false;
        // This offset always evaluates to zero here, so the left cursor may meet the right one but
        // not pass it.
        int minOffset = (int) (getTrackWidth() * 0L / max);

        // The limit against the right cursor is applied before the floor at the track start, so
        // the floor wins when both apply. The return value tells setLeftCursorValue whether x
        // moved and the value must be recomputed from it.
        if (leftCursorX > rightCursorX - minOffset) {
            leftCursorX = rightCursorX - minOffset;
            clamped = true;
        }

        if (leftCursorX < getCursorWidth() + getPaddingLeft()) {
            leftCursorX = getCursorWidth() + getPaddingLeft();
            clamped = true;
        }

        return clamped;
    }

    private void clampLeftValue() {
        // Keeps the value at or below the right value, then at or above 0; the floor is applied
        // last.
        if (leftCursorValue > rightCursorValue - 0L) {
            leftCursorValue = (int) (rightCursorValue - 0L);
        }

        if (leftCursorValue < 0) {
            leftCursorValue = 0;
        }
    }

    private void drawLines(Canvas canvas) {
        if (linePaint == null) {
            linePaint = new Paint();
            linePaint.setColor(getResources().getColor(R.color.dugif_colorPrimary_normal));
            linePaint.setStrokeWidth(dpToPx(2) - 1);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.SQUARE);
            linePaint.setAntiAlias(true);
        }
        // The lines sit 1 dp inside the content edges and run one pixel past each cursor edge so
        // they meet the cursor bitmaps.
        canvas.drawLine(leftCursorX - 1, getContentTop() + dpToPx(1), rightCursorX + 1, getContentTop() + dpToPx(1),
                linePaint);
        canvas.drawLine(leftCursorX - 1, getContentBottom() - dpToPx(1), rightCursorX + 1, getContentBottom() - dpToPx(1),
                linePaint);
    }

    private int getCursorWidth() {
        return normalCursor == null ? 0 : normalCursor.getIntrinsicWidth();
    }

    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    private int getContentTop() {
        return getPaddingTop();
    }

    private void drawCursorBitmaps(Canvas canvas) {
        // The cursor named by cursorStatus gets the pressed drawable; with NONE both use the
        // normal one.
        Drawable leftDrawable = CursorType.LEFT.equals(cursorStatus) ? pressedCursor : normalCursor;
        Bitmap leftCursorBitmap = toBitmap(leftDrawable);
        Drawable rightDrawable = CursorType.RIGHT.equals(cursorStatus) ? pressedCursor : normalCursor;
        Bitmap rightCursorBitmap = toBitmap(rightDrawable);
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
        }

        if (leftCursorBitmap != null) {
            int width = getCursorWidth();
            leftCursorRect.left = leftCursorX - width;
            leftCursorRect.right = leftCursorX;
            leftCursorRect.top = getContentTop();
            leftCursorRect.bottom = getContentBottom();
            canvas.drawBitmap(leftCursorBitmap, null,
                    leftCursorRect, bitmapPaint);
        }

        if (rightCursorBitmap != null) {
            int width = getCursorWidth();
            rightCursorRect.left = rightCursorX;
            rightCursorRect.right = rightCursorX + width;
            rightCursorRect.top = getContentTop();
            rightCursorRect.bottom = getContentBottom();

            canvas.drawBitmap(rightCursorBitmap, null,
                    rightCursorRect, bitmapPaint);
        }
    }

    /**
     * Mirrors clampLeft: first not left of the left cursor, then not past the track end (total
     * width minus the right cursor and right padding); the last limit wins.
     */
    private boolean clampRight() {
        boolean clamped = false;
        int minOffset = (int) (getTrackWidth() * 0L / max);

        if (rightCursorX < leftCursorX + minOffset) {
            rightCursorX = leftCursorX + minOffset;
            clamped = true;
        }

        if (rightCursorX > getTotalWidth() - getCursorWidth() - getPaddingRight()) {
            rightCursorX = getTotalWidth() - getCursorWidth() - getPaddingRight();
            clamped = true;
        }

        return clamped;
    }

    private void drawCursors(Canvas canvas) {
        this.drawCursorBitmaps(canvas);
    }

    private int getTotalWidth() {
        return totalWidth;
    }

    private int getTrackWidth() {
        // Space between the two cursor bitmaps when both sit at the outer ends; both conversions
        // scale against this width.
        return totalWidth - getCursorWidth() * 2 - getPaddingLeft() - getPaddingRight();
    }

    private void clampRightValue() {
        if (rightCursorValue < leftCursorValue + 0L) {
            rightCursorValue = (int) (leftCursorValue + 0L);
        }
        if (rightCursorValue > max) {
            rightCursorValue = (int) max;
        }
    }

    public CursorType getCursorStatus() {
        return cursorStatus;
    }

    public int getLeftCursorValue() {
        return leftCursorValue;
    }

    public int getLeftCursorX() {
        return leftCursorX;
    }

    public int getMaskMode() {
        return maskMode;
    }

    public int getMax() {
        return (int) max;
    }

    public int getRightCursorValue() {
        return rightCursorValue;
    }

    public int getRightCursorX() {
        return rightCursorX;
    }

    public int getSelectedCursorValue() {
        if (CursorType.LEFT.equals(cursorStatus)) {
            return this.getLeftCursorValue();
        }
        if (CursorType.RIGHT.equals(cursorStatus)) {
            return this.getRightCursorValue();
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        totalWidth = getWidth();
        if (max < 0 || !initialized) {
            return;
        }
        // Right is applied before left because the left cursor is clamped against the right one;
        // setting left first while the right cursor still sits at 0 would pin left to 0. Applying
        // them here, not in setPendingValues, lets the conversions use the real width.
        if (pendingRightValue != -1) {
            setRightCursorValue(pendingRightValue);
            pendingRightValue = -1;
        }
        if (this.pendingLeftValue != -1) {
            this.setLeftCursorValue(this.pendingLeftValue);
            this.pendingLeftValue = -1;
        }
        this.drawThumbnails(canvas);

        this.drawMask(canvas);

        this.drawLines(canvas);

        this.drawCursors(canvas);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int offset = getCursorWidth() * 2 + getPaddingLeft() + getPaddingRight();
        // Rounds the width down so the track between the cursors is a multiple of ten pixels.
        // Example: measured 545 with cursor width 20 and no padding gives offset 40, (505 / 10) *
        // 10 = 500, so the view asks for 540.
        width = (width - offset) / 10 * 10 + offset;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, mode), heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside both grab zones leaves dragMode at 0; a later move can still
                // pick up a cursor.
                dragMode = this.hitTest((int) x);

                if (1 == dragMode) {
                    cursorStatus = CursorType.LEFT;
                    // The left bitmap spans from leftCursorX minus its width up to leftCursorX, so
                    // adding half a width keeps it centered under the finger; the right cursor
                    // subtracts half a width for the same reason.
                    leftCursorX = (int) x + getCursorWidth() / 2;
                    // The x is clamped first and the value derived from the clamped x; then the
                    // value is clamped before listeners hear of it with byUser true.
                    clampLeft();
                    leftCursorValue = this.xToValue(leftCursorX);
                    this.clampLeftValue();
                    this.notifyLeftChanged(true);
                } else if (2 == dragMode) {
                    cursorStatus = CursorType.RIGHT;
                    rightCursorX = (int) x - getCursorWidth() / 2;
                    clampRight();
                    rightCursorValue = this.xToValue(rightCursorX);
                    this.clampRightValue();
                    this.notifyRightChanged(true);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the gesture while the finger moves;
                // released again on up or cancel.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                if (dragMode == 1) {
                    leftCursorX = (int) x + getCursorWidth() / 2;

                    clampLeft();

                    leftCursorValue = this.xToValue(leftCursorX);

                    this.clampLeftValue();

                    this.notifyLeftChanged(true);
                } else if (dragMode == 2) {
                    rightCursorX = (int) x - getCursorWidth() / 2;

                    clampRight();

                    rightCursorValue = this.xToValue(rightCursorX);

                    this.clampRightValue();

                    this.notifyRightChanged(true);
                } else {
                    // With no cursor grabbed, sliding onto a cursor's zone selects it, and the
                    // following moves drag it.
                    int mode = this.hitTest((int) x);
                    if (mode != dragMode) {

                        dragMode = mode;

                        if (1 == dragMode) {
                            cursorStatus = CursorType.LEFT;
                        } else if (2 == dragMode) {
                            cursorStatus = CursorType.RIGHT;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // dragMode is not reset on cancel or up; the next press recomputes it through
                // hitTest.
                if (interactionListener != null) {
                    interactionListener.onTouchEnd();
                }
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_UP:
                if (interactionListener != null) {
                    interactionListener.onTouchEnd();
                }
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }

        this.invalidate();

        // Consuming every event, even a press that misses both cursors, keeps the rest of the
        // gesture coming to this view.
        return true;
    }

    public void setCursorStatus(CursorType cursorStatus) {
        this.cursorStatus = cursorStatus;
        this.postInvalidate();
    }

    public void setInteraction(InteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Converts the value to a position; if clamping moved that position, the value is recomputed
     * from it so both agree, then the value is clamped and listeners are told with byUser false.
     * No redraw is requested here.
     */
    public void setLeftCursorValue(int leftCursorValue) {
        this.leftCursorValue = leftCursorValue;
        leftCursorX = this.valueToX(leftCursorValue);

        if (this.clampLeft()) {
            this.leftCursorValue = this.xToValue(leftCursorX);
        }

        this.clampLeftValue();
        this.notifyLeftChanged(false);
    }

    public void setMaskMode(int maskMode) {
        this.maskMode = maskMode;
        this.invalidate();
    }

    /**
     * Values below 1 become 1. Existing cursor values and positions are left unchanged and nothing
     * is redrawn.
     */
    public void setMax(int max) {
        if (max < 1)
            max = 1;
        this.max = max;
    }

    public void setRightCursorValue(int rightCursorValue) {
        this.rightCursorValue = rightCursorValue;
        rightCursorX = this.valueToX(rightCursorValue);

        if (this.clampRight()) {
            this.rightCursorValue = this.xToValue(rightCursorX);
        }
        this.clampRightValue();
        this.notifyRightChanged(false);
    }

    /**
     * Routes the value to the cursor named by cursorStatus; with NONE nothing changes and no
     * redraw is posted.
     */
    public void setSelectedCursorValue(int cursorValue) {
        if (CursorType.LEFT.equals(cursorStatus)) {
            setLeftCursorValue(cursorValue);
        } else if (CursorType.RIGHT.equals(cursorStatus)) {
            setRightCursorValue(cursorValue);
        } else {
            return;
        }
        this.postInvalidate();
    }

    /**
     * Recycles every stored bitmap, so bitmaps passed to setThumbnails must not be used by their
     * caller after this call.
     */
    public void clearThumbnails() {
        for (Bitmap bitmap : thumbnails) {
            bitmap.recycle();
        }
        thumbnails.clear();
        this.postInvalidate();
    }

    /**
     * Also marks the bar ready, which onDraw waits for; the values are applied on the next draw.
     */
    public void setPendingValues(int pendingLeftValue, int pendingRightValue) {
        this.pendingLeftValue = pendingLeftValue;
        this.pendingRightValue = pendingRightValue;
        initialized = true;
    }


    public void addCursorListener(OnCursorChangeListener onCursorChangeListener) {
        this.cursorListeners.add(onCursorChangeListener);
    }

    /**
     * Appends to the stored list instead of replacing it, skipping null entries; call
     * clearThumbnails first to swap the set.
     */
    public void setThumbnails(List<Bitmap> thumbnails) {
        if (thumbnails != null) {
            for (Bitmap bitmap : thumbnails) {
                if (bitmap != null) {
                    this.thumbnails.add(bitmap);
                }
            }
        }
        this.postInvalidate();
    }

    public enum CursorType {
        LEFT, RIGHT, NONE
    }

    public interface InteractionListener {
        void onTouchEnd();
    }

    /**
     * Listeners are called synchronously in the order they were added; byUser is true for touch
     * drags and false for setter calls.
     */
    public interface OnCursorChangeListener {

        void onLeftCursorChanged(RangeSeekBar bar, long value, boolean byUser);

        void onRightCursorChanged(RangeSeekBar bar, long value, boolean byUser);

    }
}
