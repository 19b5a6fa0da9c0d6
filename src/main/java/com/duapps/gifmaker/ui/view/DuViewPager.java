/*
 * Extends ViewPager with two switches. When scrolling is off, both touch handlers return false
 * without calling ViewPager, so swipes cannot change pages. IllegalArgumentException and
 * IllegalStateException thrown by the base handlers are logged, and the event is then reported as
 * not handled. When wrap-content is on, the pager's height becomes the tallest child's natural
 * height instead of the height the parent offered.
 */
package com.duapps.gifmaker.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briromex.base.log.Logger;

public class DuViewPager extends ViewPager {
    private boolean wrapContent = false;

    private boolean scrollable = true;

    public DuViewPager(Context context) {
        super(context);
    }

    public DuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false here means the pager never takes a gesture away from its children while
     * scrolling is off, or after a caught exception.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (scrollable) {
                return super.onInterceptTouchEvent(event);
            }
        } catch (IllegalArgumentException ex) {
            Logger.logException("DuViewPager", ex);
        } catch (IllegalStateException ex) {
            Logger.logException("DuViewPager", ex);
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wrapContent) {
            // Each child is measured with the given width and an unconstrained height, and the
            // largest result wins. Children measuring 120 and 300 px give an exact height of 300.
            // With no children the height is 0.
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) {
                    height = h;
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (scrollable) {
                return super.onTouchEvent(event);
            }
        } catch (IllegalArgumentException ex) {
            Logger.logException("DuViewPager", ex);
        } catch (IllegalStateException ex) {
            Logger.logException("DuViewPager", ex);
        }
        return false;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Neither setter requests a layout, so a change takes effect only at the next measure or touch
     * event.
     */
    public void setWrapContent(boolean wrapContent) {
        this.wrapContent = wrapContent;
    }
}
