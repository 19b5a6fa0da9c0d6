/*
 * Displays an image or GIF through an image matrix that is reset on each layout and then rescaled
 * by two-finger pinches, and turns a touch that neither moved nor pinched into a click. onLayout
 * reads the view and drawable sizes, computes minScale and fitScale, picks the starting scale from
 * scaleMode and centers the image. onTouchEvent keeps the pinch distance and the last
 * single-finger position across events; pinch steps are clamped so the total scale stays between
 * minScale and fitScale, about the view center. Single-finger moves do not shift the image; they
 * only decide whether the touch still counts as a click.
 */
package com.duapps.gifmaker.mediapicker.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import pl.droidsonroids.gif.GifImageView;

/**
 * 可缩放的图片显示控件
 *
 */
public class ZoomMatrixImageView extends GifImageView {

    /**
     * The one matrix is set in onLayout and then scaled step by step by pinches, so steps build on
     * each other until the next layout resets it.
     */
    private Matrix matrix;

    /**
     * Read only in onLayout, so a change applies at the next layout.
     */
    private ScaleMode scaleMode = ScaleMode.CENTER_INSIDE;

    private int viewWidth;
    private int viewHeight;
    private int drawableWidth;
    private int drawableHeight;

    private float currentScale;
    private float minScale;
    /**
     * fitScale is the upper bound for pinch zoom; minScale is the lower bound.
     */
    private float fitScale;

    /**
     * Together with isTapCandidate, decides on ACTION_UP whether the touch is a click.
     */
    private boolean isScaling;
    private boolean isTapCandidate; // 移动超过阈值后不再视为点击

    private float lastX, lastY;  //拖拽时记录最后一个触点
    /**
     * Finger distance when the last scale step was applied; new spacing divided by it gives the
     * next step.
     */
    private float lastPinchDistance;

    public ZoomMatrixImageView(Context context) {
        this(context, null);
    }

    public ZoomMatrixImageView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ZoomMatrixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Calls super because this class's own setScaleType ignores its argument; MATRIX is needed
        // for setImageMatrix to take effect.
        super.setScaleType(ScaleType.MATRIX);
        matrix = new Matrix();
    }

    private float getMatrixScaleX(Matrix matrix) {
        // getValues fills all 9 entries; MSCALE_X equals the vertical scale here because every
        // scale applied is uniform.
        float[] arr = new float[9];
        matrix.getValues(arr);
        return arr[Matrix.MSCALE_X];
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        // Needs two pointers; callers check touchCount first because getX(1) throws otherwise.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With no drawable there are no sizes to use, so the matrix is left as it is.
        if (getDrawable() == null) {
            return;
        }
        drawableWidth = getDrawable().getIntrinsicWidth();
        drawableHeight = getDrawable().getIntrinsicHeight();
        viewWidth = getWidth();
        viewHeight = getHeight();
        // 如果图片的宽和高都小于等于控件的宽和高, 将图片的最小缩放比设置为 1
        if (drawableWidth <= viewWidth && drawableHeight <= viewHeight) {
            minScale = 1;
        } else {
            // Example: a 2000x1000 drawable in a 1000x1000 view gives 0.5 and 1.0, so minScale is
            // 0.5 and the whole image fits.
            float scaleWidth = viewWidth / (float) drawableWidth;
            float scaleHeight = viewHeight / (float) drawableHeight;
            minScale = Math.min(scaleWidth, scaleHeight);
        }
        // fit center 的缩放比
        if (drawableWidth >= drawableHeight) {
            // Uses only the drawable's wider side: a 200x100 drawable in a 1000x1000 view gets
            // fitScale 1000/200 = 5 while minScale is 1, so pinches can enlarge it up to 5x.
            fitScale = (float) viewWidth / (float) drawableWidth;
        } else {
            fitScale = (float) viewHeight / (float) drawableHeight;
        }
        switch (scaleMode) {
            case CENTER_INSIDE:
                // CENTER_INSIDE never enlarges: a drawable that already fits stays at scale 1.
                currentScale = minScale;
                break;
            case FIT_CENTER:
                // FIT_CENTER fits the whole drawable, enlarging small ones too.
                currentScale = Math.min((float) viewWidth / (float) drawableWidth, (float) viewHeight / (float) drawableHeight);
                break;
        }
        // Half the leftover space on each side centers the image; rounding keeps whole pixels.
        // Example: a 1000-wide view and a 2000-wide drawable at 0.5 give tx 0.
        float tx = Math.round((viewWidth - drawableWidth * currentScale) * 0.5f);
        float ty = Math.round((viewHeight - drawableHeight * currentScale) * 0.5f);
        // setScale replaces the whole matrix first, so repeated layouts do not compound.
        matrix.setScale(currentScale, currentScale);
        matrix.postTranslate(tx, ty);
        setImageMatrix(matrix);
        Log.i("ZoomMatrixImageView", "vw:" + viewWidth + ",vh:" + viewHeight + ";dw:" + drawableWidth + ",dh:" + drawableHeight + " \n" + getImageMatrix());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touchCount = event.getPointerCount();
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger sets the starting pinch distance; a single finger sets the tap
                // origin.
                if (touchCount > 1) {
                    lastPinchDistance = spacing(event);
                } else {
                    lastX = event.getX();
                    lastY = event.getY();
                }
                // Reset on every finger down, including a second one, so the flags describe the
                // gesture since the latest finger landed.
                isScaling = false;
                isTapCandidate = true;//第一个触点按下时,置为初始化状态
                break;
            case MotionEvent.ACTION_UP:
                // 未移动且未缩放时视为点击
                if (isTapCandidate && !isScaling) {
                    // Returning true without calling super skips View's own click detection, so
                    // the listener is run directly here.
                    callOnClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchCount > 1) {// 产生缩放
                    float spacing = spacing(event);
                    // The 5-pixel dead zone ignores jitter; lastPinchDistance changes only when a
                    // step is applied, so slow pinches add up until they pass it.
                    if (Math.abs(spacing - lastPinchDistance) > 5f) {
                        float scale = spacing / lastPinchDistance;
                        // Example: matrix scale 2, fitScale 5, minScale 1, raw step 3 gives
                        // min(2.5, max(0.5, 3)) = 2.5, so the total scale lands on 5.
                        scale = Math.min(fitScale / getMatrixScaleX(matrix), Math.max(minScale / getMatrixScaleX(matrix), scale));
                        // Scaling about the view center, where onLayout centered the image, keeps
                        // it centered.
                        matrix.postScale(scale, scale, viewWidth/2,  viewHeight/2);
                        setImageMatrix(matrix);
                        lastPinchDistance = spacing;
                        isScaling = true;
                    }
                } else {// 单指移动时判断是否仍为点击
                    float curX = event.getX();
                    float curY = event.getY();
                    float deltaX = curX - lastX;
                    float deltaY = curY - lastY;
                    float dist = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    // The 15-pixel threshold is measured between consecutive move events, since
                    // lastX and lastY move each time, so a slow drag can stay a tap.
                    if (dist > 15f) {
                        isTapCandidate = false;
                    }
                    lastX = curX;
                    lastY = curY;
                }
                break;
        }
        // Every event is consumed so this view receives the whole gesture.
        return true;
    }


    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    @Deprecated
    public void setScaleType(ScaleType scaleType) {
    }

    /**
     * Only stored; it takes effect at the next onLayout.
     */
    public void setZoomType(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    public enum ScaleMode {
        CENTER_INSIDE,
        FIT_CENTER,
    }

}
