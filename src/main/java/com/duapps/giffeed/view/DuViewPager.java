/*
 * A ViewPager that can switch off swiping and can size its height to its tallest child. Both touch
 * paths return false when scrolling is disabled. Any IllegalArgumentException or
 * IllegalStateException from the base touch handling is caught and logged through DuLog instead of
 * being thrown.
 */
package com.duapps.giffeed.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.duapps.giffeed.log.DuLog;

public class DuViewPager extends ViewPager {

    private boolean mEnabled = true;
    private boolean mWrapContent = false;

    public DuViewPager(Context context) {
        super(context);
    }

    public DuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // When mEnabled is false, super is never called, so the pager neither intercepts nor
            // starts a drag.
            return mEnabled && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            DuLog.logException("DuViewPager", e);
        } catch (IllegalStateException e) {
            DuLog.logException("DuViewPager", e);
        }
        // Reached only after a caught exception; returning false leaves the event unclaimed.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mWrapContent) {
            int maxHeight = 0;
            for(int i=0; i<getChildCount(); i++) {
                View child = getChildAt(i);
                // An UNSPECIFIED height lets each child report its natural height, while the width
                // keeps the parent's spec.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if(h > maxHeight) maxHeight = h;
            }

            // With children of 120 and 200 px the pager is fixed at exactly 200 px; with no
            // children it becomes 0.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        }


        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return mEnabled && super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            DuLog.logException("DuViewPager", e);
        } catch (IllegalStateException e) {
            DuLog.logException("DuViewPager", e);
        }
        return false;
    }

    public void setScrollable(boolean enabled) {
        this.mEnabled = enabled;
    }

    public void setWrapContent(boolean wrap) {
        this.mWrapContent = wrap;
    }

}
