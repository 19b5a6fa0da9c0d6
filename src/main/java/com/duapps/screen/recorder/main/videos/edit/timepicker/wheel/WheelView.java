package com.duapps.screen.recorder.main.videos.edit.timepicker.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.duapps.screen.recorder.main.videos.edit.timepicker.adapter.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of numbers: the current item is drawn in the middle in the selected style,
 * with one item above and one below. Dragging scrolls it; on release it settles on the nearest
 * item. A cyclic wheel wraps from its last item to its first.
 */
public class WheelView extends View {

    /** Items shown: the current one and one on each side. */
    private static final int VISIBLE_ITEMS = 3;
    private static final int DEFAULT_ITEM_HEIGHT = 40;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private NumericWheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private boolean scrollEnabled = true;
    private boolean scrolling;
    private float lastY;
    /** Pixels the wheel is dragged past the current item, positive downwards. */
    private float scrollOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalPaint.setTextAlign(Paint.Align.CENTER);
        selectPaint.setTextAlign(Paint.Align.CENTER);
        normalPaint.setColor(0x80555555);
        selectPaint.setColor(0xFFFF7E14);
        normalPaint.setTextSize(40);
        selectPaint.setTextSize(52);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // The drag offset stays: a change listener sets a new adapter while the user drags.
        currentItem = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes the item at the index current (wrapped on a cyclic wheel, clamped otherwise). The
     * change listeners are not told: they hear only of the user's scroll, since they add the
     * scrolled difference to their own value and then set the wheels from it again.
     */
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    private void setCurrentItem(int index, boolean byUser) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(index, count - 1));
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            if (byUser) {
                for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                    listener.onChanged(this, old, index);
                }
            }
            invalidate();
        }
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setScrollEnable(boolean enable) {
        scrollEnabled = enable;
    }

    /** Ends a drag in progress, settling on the current item. */
    public void stopScrolling() {
        if (scrolling) {
            finishScrolling();
        }
    }

    public void setTextNormalTextSize(int px) {
        normalPaint.setTextSize(px);
        invalidate();
    }

    public void setTextSelectTextSize(int px) {
        selectPaint.setTextSize(px);
        invalidate();
    }

    public void setTextNormalColor(int color) {
        normalPaint.setColor(color);
        invalidate();
    }

    public void setTextSelectColor(int color) {
        selectPaint.setColor(color);
        invalidate();
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getItemHeight() {
        if (adapter != null && adapter.getItemHeight() > 0) {
            return adapter.getItemHeight();
        }
        return DEFAULT_ITEM_HEIGHT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = adapter != null && adapter.getItemWidth() > 0 ? adapter.getItemWidth() : getSuggestedMinimumWidth();
        int height = getItemHeight() * VISIBLE_ITEMS;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f + scrollOffset;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            Paint paint = i == 0 ? selectPaint : normalPaint;
            float baseline = centerY + i * itemHeight - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(adapter.getItemText(index), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollEnabled || !isEnabled() || getItemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                scrolling = true;
                for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                    listener.onScrollingStarted(this);
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    return true;
                }
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // Each full item dragged moves the current item by one: dragging down shows
                // earlier items.
                int itemHeight = getItemHeight();
                while (scrollOffset >= itemHeight / 2f && canMove(-1)) {
                    scrollOffset -= itemHeight;
                    setCurrentItem(currentItem - 1, true);
                }
                while (scrollOffset <= -itemHeight / 2f && canMove(1)) {
                    scrollOffset += itemHeight;
                    setCurrentItem(currentItem + 1, true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    finishScrolling();
                }
                return true;
            default:
                return false;
        }
    }

    private boolean canMove(int step) {
        int next = currentItem + step;
        return cyclic || (next >= 0 && next < getItemsCount());
    }

    private void finishScrolling() {
        scrolling = false;
        scrollOffset = 0;
        invalidate();
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }
}
