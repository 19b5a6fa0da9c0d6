/*
 * Keeps an ordered list of decoration items, one selected item, and a custom View that draws them
 * and turns touches into moves, rotation, scaling and handle taps. Every change ends in refresh,
 * which invalidates the view. A gesture starts in handleDown, which records in touchState which
 * handle or whether the selected item was hit; handleMove then applies drags, and handleUp reports
 * taps to the listener or selects another item before resetting the state. setSelected keeps the
 * HandleRenderer pointed at the selected item, so handles and hit tests follow it.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.CaptionUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DecorationManager<T extends DecorationItem> {

    private DecorationCanvas canvasView;
    private List<T> items;
    private boolean enabled = true;
    private DecorationListener listener;
    private T selected;

    public DecorationManager(Context context) {
        canvasView = new DecorationCanvas(context);
        items = new LinkedList<T>();
    }

    public View getView() {
        return canvasView;
    }

    public void removeById(long itemId) {
        T item = findById(itemId);
        if (item != null) {
            removeItem(item);
        }
    }

    public void setItemVisible(long itemId, boolean visible) {
        T item = findById(itemId);
        if (item != null) {
            item.setVisible(visible);
            refresh();
        }
    }

    public void addItem(T item) {
        // Appended items draw above earlier ones and become the fallback selection in removeItem;
        // adding does not select the item.
        items.add(item);
        centerItem(item);
        refresh();
    }

    public void setListener(DecorationListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Hiding the handles also stops touch handling, because onTouchEvent returns early while
        // HandleRenderer.isShown is false.
        canvasView.setHandlesVisible(enabled);
        refresh();
    }

    public T findById(long itemId) {
        T find = null;
        // Compares each item's timestamp with itemId and returns the first match in list order, or
        // null when none matches.
        Iterator<T> iterator = items.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            if (item.getTimestamp() == itemId) {
                find = item;
                break;
            }
        }
        return find;
    }

    public void refresh() {
        canvasView.invalidate();
    }

    public void centerItem(T item) {
        Rect canvasBounds = new Rect();
        canvasView.getLocalVisibleRect(canvasBounds);
        RectF itemBounds = item.getBounds();
        // Passes the item's bounds, rotation and the view's visible rectangle to
        // CaptionUtils.placeInArea, then takes the new center from those bounds after the call;
        // width and height stay as they were.
        CaptionUtils.placeInArea(canvasView.getContext(), itemBounds, item.getRotation(), canvasBounds);
        item.centerX = itemBounds.centerX();
        item.centerY = itemBounds.centerY();
        refresh();
    }

    public int getViewWidth() {
        return canvasView.getWidth();
    }

    public void selectById(long itemId) {
        T item = findById(itemId);
        if (item != null) {
            setSelected(item);
        }
    }

    public void removeItem(T item) {
        if (item != null) {
            items.remove(item);
            // After removal the last remaining item, the most recently added, becomes selected, or
            // nothing when the list is empty; a null item is ignored.
            if (items.size() != 0) {
                setSelected(items.get(items.size() - 1));
            } else {
                setSelected(null);
            }
            refresh();
        }
    }

    public int getViewHeight() {
        return canvasView.getHeight();
    }

    public void setSelected(T item) {
        // The listener sees the old and the new item before selected changes, and is called even
        // when item is already selected.
        if (listener != null) {
            listener.onSelectionChanged(selected, item);
        }
        selected = item;
        canvasView.updateHandles();
    }

    public T getSelected() {
        return selected;
    }

    //此处并没有析构函数

    public void hide() {
        canvasView.setVisibility(View.INVISIBLE);
    }

    public void show() {
        canvasView.setVisibility(View.VISIBLE);
    }

    public enum HandleType {
        None,
        FOCUSED_ITEM,
        SCALE_HANDLE,
        CLOSE_HANDLE,
        COLOR_HANDLE
    }

    public interface DecorationListener<T> {
        void onHandleTouched(T item, HandleType type);
        void onSelectionChanged(T oldItem, T newItem);
    }

    private class DecorationCanvas extends View {
        float downX;
        float downY;
        float lastX;
        float lastY;
        boolean moved;
        HandleType touchState = HandleType.None;

        private final int touchSlop;
        private final HandleRenderer handles;

        public DecorationCanvas(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            handles = new HandleRenderer(context);
        }

        private void handleMove(float x, float y) {
            if (touchState != HandleType.None) {
                // Movement counts only once the finger leaves a touchSlop square around the down
                // point; until then moved stays false, so handleUp can still treat the gesture as
                // a tap.
                boolean isTouchMove = !(Math.abs(x - downX) < touchSlop && Math.abs(y - downY) < touchSlop);
                if (isTouchMove) {
                    moved = true;
                    switch (touchState) {
                        case COLOR_HANDLE:
                            break;
                        case CLOSE_HANDLE:
                            break;
                        case FOCUSED_ITEM:
                            // The step is measured from the previous event, and lastX is updated
                            // even for events inside the slop, so distance covered before the slop
                            // is passed is dropped: with slop 8, a down at 100 and moves to 105
                            // then 112 shift the item by 7.
                            moveItem(x - lastX, y - lastY);
                            break;
                        case SCALE_HANDLE:
                            rotateAndScale(x, y);
                            break;
                    }
                }
            }
        }

        private boolean isOnSideOfLine(PointF p1, PointF p2, float x, float y) {
            float a = -(p2.y - p1.y);
            float b = p2.x - p1.x;
            return 0 < a * x + b * y - (a * p1.x + b * p1.y);
        }

        private void handleDown(float x, float y) {
            // Handles are tested before the item body in the order scale, close, color, so a
            // handle overlapping the item or another handle wins; selected must be non-null, which
            // onTouchEvent checks first.
            if (handles.getScaleHandleBounds().contains(x, y)) {
                touchState = HandleType.SCALE_HANDLE;
                handles.setScalePressed(true);
                refresh();
            } else if (handles.getCloseHandleBounds().contains(x, y)) {
                touchState = HandleType.CLOSE_HANDLE;
                handles.setClosePressed(true);
                refresh();
            } else if (handles.getColorHandleBounds().contains(x, y)) {
                touchState = HandleType.COLOR_HANDLE;
                handles.setColorPressed(true);
                refresh();
            } else if (selected.containsPoint(x, y)) {
                touchState = HandleType.FOCUSED_ITEM;
            }
        }

        private void handleUp(float x, float y) {
            switch (touchState) {
                case COLOR_HANDLE:
                case CLOSE_HANDLE:
                case FOCUSED_ITEM:
                    // A tap without movement on the color or close handle or on the item is
                    // reported; SCALE_HANDLE is not listed, so releasing it never calls
                    // onHandleTouched.
                    if (!moved && listener != null) {
                        listener.onHandleTouched(selected, touchState);
                    }
                    break;
                case None:
                    // A release that did not start on the selection picks the first other item in
                    // list order whose unrotated bounds contain the point.
                    Iterator<T> iterator = items.iterator();
                    while (iterator.hasNext()) {
                        T item = iterator.next();
                        RectF rectF = item.getBounds();
                        Logger.d("DuDecorationViewWrap", "rectF = " + rectF);
                        if (selected != item && rectF.contains(x, y)) {
                            DecorationManager.this.setSelected(item);
                            break;
                        }
                    }
                    break;
            }
            // Every release resets the gesture state and all pressed flags, so the next down
            // starts clean.
            moved = false;
            touchState = HandleType.None;
            handles.setScalePressed(false);
            handles.setColorPressed(false);
            handles.setClosePressed(false);
            refresh();
        }

        private void moveItem(float x, float y) {
            selected.setCenterX(selected.getCenterX() + x);
            selected.setCenterY(selected.getCenterY() + y);
            refresh();
        }

        /**
         * Rotate the decorator using the angle between the selection handle's current position and the
         * touch point, and scale the decorator by the distance between the center and the touch point.
         */
        private void rotateAndScale(float x, float y) {
            // Rotate the decorator using the angle between this center point and this y/x while
            // adjusting for the original angle.
            float centerX = selected.getCenterX();
            float centerY = selected.getCenterY();
            // The handle point is the unrotated bottom-right corner, so the angle found below is
            // absolute and replaces the rotation instead of adding to it.
            float handleX = centerX + selected.getWidth() / 2;
            float handleY = centerY + selected.getHeight() / 2;
            // The original length between the center of the decorator and the handle, when there is no
            // scaling.
            float handleStartLength = (float) Math.sqrt(Math.pow(centerX - handleX, 2) + Math.pow(centerY - handleY, 2));
            // The length between the touch point and the center x|y.
            float touchLength = (float) Math.sqrt(Math.pow(centerX - x, 2) + Math.pow(centerY - y, 2));
            float touchHandleLength = (float) Math.sqrt(Math.pow(x - handleX, 2) + Math.pow(y - handleY, 2));
            // The next move measures from the new size: a 100 by 100 item touched 141.4 from its
            // center scales by 2, and when that is accepted a second move to the same point scales
            // by 1.
            selected.scale(touchLength / handleStartLength);

            // Law of cosines:
            // touchHandleLength^2 = handleStartLength^2 + touchLength^2 - 2*handleStartLength*touchLength*cos(a)
            // where "a" is the angle between the two lines.
            int direction = isOnSideOfLine(new PointF(centerX, centerY),
                    new PointF(handleX, handleY), x, y) ? 1 : -1;
            // acos gives 0 to 180 degrees and direction gives the sign, so the rotation lies
            // between -180 and 180; a touch turned clockwise on screen from the handle line is
            // positive, as Canvas.rotate expects.
            float diff = direction * (float) Math.toDegrees(Math.acos(
                    (Math.pow(handleStartLength, 2) + Math.pow(touchLength, 2) - Math.pow(touchHandleLength, 2)) /
                            (2 * handleStartLength * touchLength)));
            // When touchLength or handleStartLength is zero, or rounding pushes the cosine past 1,
            // acos gives NaN and the rotation is left as it was.
            if (!Float.isNaN(diff)) {
                float rotation = diff;
                // Fuzzy checking to snap the rotation a little.
                if (rotation > -5 && rotation < 5) {
                    // Angles within 5 degrees of 0, 90, 180, -90 or -180 snap to them, so 3
                    // becomes 0 and 88 becomes 90.
                    rotation = 0;
                }
                if (rotation > 85 && rotation < 95) {
                    rotation = 90;
                }
                if (rotation > 175 && rotation < 185) {
                    rotation = 180;
                }
                if (rotation > -185 && rotation < -175) {
                    rotation = -180;
                }
                if (rotation > -95 && rotation < -85) {
                    rotation = -90;
                }
                selected.setRotation(rotation);
                refresh();
            }
        }

        public void updateHandles() {
            handles.setTarget(selected);
            refresh();
        }

        public void setHandlesVisible(boolean visible) {
            handles.setVisible(visible);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.TRANSPARENT);
            // Hidden items are skipped but keep their place in the list; the handles are drawn
            // last so they sit above every item.
            for (DecorationItem item : items) {
                if (item.isVisible()) {
                    item.draw(canvas);
                }
            }
            handles.draw(canvas);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A zero old size comes from the first layout; returning avoids dividing by zero and
            // keeps the initial positions.
            if (oldw == 0 || oldh == 0) {
                return;
            }
            Iterator<T> iterator = items.iterator();
            while (iterator.hasNext()) {
                DecorationItem item = iterator.next();
                // Centers move in proportion to the new size, so a width going from 1000 to 500
                // moves centerX 400 to 200; TextDecoration overrides setScaleX and resizes its
                // text by this ratio.
                item.centerX = item.centerX * w / oldw;
                item.centerY = item.centerY * h / oldh;
                item.setScaleX(1.0f * w / oldw);
                item.setScaleY(1.0f * h / oldh);
            }
        }

        private static final int HANDLE_RELOCATE = 10;

        private boolean hitsUnselectedItem(float x, float y) {
            for (T item : items) {
                // Same test as the release branch of handleUp, so a down that starts on no handle
                // is kept only when its up can select something.
                if (selected != item && item.getBounds().contains(x, y)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean ret;
            if (!handles.isShown()) {
                ret = false;
            } else {
                // Keep the touch point inside the view, away from its edges.
                float ex = event.getX();
                float ey = event.getY();
                // Negative values become 10 and values beyond the size minus 10 are capped there:
                // with width 500, -3 becomes 10, 5 stays 5 and 600 becomes 490.
                ex = ex < 0 ?  HANDLE_RELOCATE : ex;
                ex = ex > getWidth() - HANDLE_RELOCATE ? getWidth() - HANDLE_RELOCATE : ex;
                ey = ey < 0 ? HANDLE_RELOCATE : ey;
                ey = ey > getHeight() - HANDLE_RELOCATE ? getHeight() - HANDLE_RELOCATE : ey;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = ex;
                        downY = ey;
                        // With nothing selected touchState stays None, so the down is consumed
                        // only when it lands on an item whose up can select it.
                        if (selected != null) {
                            handleDown(ex, ey);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        handleUp(ex, ey);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (touchState != HandleType.None) {
                            // Marking the gesture as moved keeps handleUp from reporting a
                            // cancelled touch as a tap.
                            moved = true;
                            handleUp(ex, ey);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        handleMove(ex, ey);
                        break;
                    default:
                        break;
                }
                // Stored after the action is handled, so handleMove sees the previous event's
                // point in lastX and lastY.
                lastX = ex;
                lastY = ey;
                // The event is consumed while a handle or the selected item is pressed, and a down
                // on another item is consumed so that its up can select it. After handleUp resets
                // the state, this is false.
                ret = touchState != HandleType.None
                        || (event.getActionMasked() == MotionEvent.ACTION_DOWN && hitsUnselectedItem(ex, ey));
            }
            return ret;
        }
    }
}
