/*
 * Draws a horizontal tab strip tied to a ViewPager. setViewPager builds one TextView tab per
 * adapter page and registers an inner listener, which passes every pager event on to an optional
 * outer listener. While the pager scrolls, that listener stores the page and its fraction,
 * redraws, and scrolls the strip so the nearer tab is highlighted and in view. onDraw paints a 3
 * dp bar under the current tab that slides toward the next tab by the scroll fraction.
 * setViewPager must be called before pager events or tab taps arrive, since both use viewPager.
 */
package com.duapps.ad.offerwall.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.ad.R;
import com.duapps.ad.internal.utils.DensityUtils;

public class PagerSlidingTab extends HorizontalScrollView {
    public PagerSlidingTab(Context context) {
        super(context);
        setupView(context);
    }

    public PagerSlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public PagerSlidingTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    /**
     * Page index from the last onPageScrolled; the indicator starts under this tab.
     */
    private int currentPosition = 0;
    /**
     * Fraction from 0 to 1 of the way to the next page, from onPageScrolled; onDraw interpolates
     * the bar with it.
     */
    private float currentPositionOffset = 0f;
    /**
     * Reset by setViewPager so onMeasure checks the new tabs' widths once.
     */
    private boolean tabsMeasured = false;
    private int indicatorColor = 0xFF1468E2;
    private int tabTextColor = 0xFF333333;
    /**
     * Turns on the equal-width pass in onMeasure.
     */
    private boolean shouldExpand = false;
    private LinearLayout.LayoutParams tabLayoutParams;
    private int tabCount;
    private Paint rectPaint;
    private Paint dividerPaint;
    private ViewPager viewPager;
    private LinearLayout tabsContainer;
    public ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Pixels left visible before a tab scrolled into view, except for tab 0 with zero offset.
     */
    private int scrollOffset = 52;
    private int dividerWidth = 1;
    /**
     * Last position given to scrollTo, so scrollToChild skips the call when nothing moved.
     */
    private int lastScrollX = 0;
    int lastSelectedPage = 0;


    /**
     * Reapplies selected state and colours after a colour change; unlike scrollToChild it does not
     * scroll.
     */
    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView v = (TextView) tabsContainer.getChildAt(i);
            if (i == currentPosition) {
                v.setSelected(true);
                v.setTextColor(indicatorColor);
            } else {
                v.setSelected(false);
                v.setTextColor(tabTextColor);
            }
        }
    }

    /**
     * Highlights the tab at the given position and scrolls it into view,
     * keeping scrollOffset pixels to its left unless it is the first tab.
     *
     * @param position index of the tab
     * @param offset   extra horizontal offset in pixels
     */
    private void scrollToChild(int position, int offset) {
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView v = (TextView) tabsContainer.getChildAt(i);
            if (i == position) {
                v.setSelected(true);
                v.setTextColor(indicatorColor);
            } else {
                v.setSelected(false);
                v.setTextColor(tabTextColor);
            }
        }
        // Example: tab 2 with left edge 420 and offset 0 scrolls to 420 - 52 = 368, so part of the
        // tab before it stays visible; tab 0 scrolls to its own left edge.
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    private void addTab(final int position, String title) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in pixels; the cast needs the view's context to be an Activity.
        int _width = dm.widthPixels;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        lp.bottomMargin = 7;

        TextView tv = (TextView) View.inflate(getContext(),
                R.layout.duapps_ad_offer_wall_slidetab_text, null);
        tv.setText(title);
        int w = 210;
        if (tabCount > 0) {
            // Each tab gets an equal share of the screen width, e.g. 1080 px over 3 tabs gives
            // 360; 210 applies only when tabCount is 0.
            w = _width / tabCount;
        }
        tv.setWidth(w);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        if (currentPosition == position) {
            tv.setTextColor(indicatorColor);
        } else {
            tv.setTextColor(tabTextColor);
        }

        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only moves the pager; the highlight and scroll follow from the page change
                // callbacks.
                viewPager.setCurrentItem(position);
            }
        });

        tabsContainer.addView(tv, lp);
    }

    private void setupView(Context context) {
        setHorizontalScrollBarEnabled(false);
        tabLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        setScrollContainer(false);
        setWillNotDraw(false);
        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dividerWidth);
    }

    public void setViewPager(ViewPager pager, ViewPager.OnPageChangeListener pageListener) {
        this.viewPager = pager;
        this.pageChangeListener = pageListener;
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Registers the inner PageChangeListener; the caller's listener is kept in
        // pageChangeListener and receives forwarded events.
        pager.setOnPageChangeListener(this.pageListener);
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        for (int i = 0; i < tabCount; i++) {
            CharSequence title = pager.getAdapter().getPageTitle(i);
            // Null or empty titles become empty text, so toString below is never called on null.
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            addTab(i, title.toString());
        }
        // Marks the current page's tab selected; this needs at least one page, since getChildAt
        // returns null otherwise.
        tabsContainer.getChildAt(pager.getCurrentItem()).setSelected(true);
        tabsMeasured = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        final int height = getHeight();
        rectPaint.setColor(indicatorColor);
        lastSelectedPage = currentPosition;
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Example: current tab spans 0 to 360, next spans 360 to 720, and an offset of 0.25 gives
        // a bar from 90 to 450; with offset 0 or on the last tab the bar matches the current tab.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            final float nextTabLeft = nextTab.getLeft();
            final float nextTabRight = nextTab.getRight();
            lineLeft = (currentPositionOffset * nextTabLeft + (1f - currentPositionOffset) * lineLeft);
            lineRight = (currentPositionOffset * nextTabRight + (1f - currentPositionOffset) * lineRight);
        }
        // The bar is 3 dp tall and sits on the bottom edge.
        canvas.drawRect(lineLeft, height - DensityUtils.dipToPx(getContext(), 3.0f), lineRight, height, rectPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Skipped unless equal-width mode is on and the width is constrained.
        if (!shouldExpand || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }
        int myWidth = getMeasuredWidth();
        int childWidth = 0;
        for (int i = 0; i < tabCount; i++) {
            childWidth += tabsContainer.getChildAt(i).getMeasuredWidth();
        }
        // Runs once per tab set: if the tabs' total width fits the strip, each tab gets the shared
        // weight-1 params so they split the width; if they overflow they keep their widths.
        if (!tabsMeasured && childWidth > 0 && myWidth > 0) {
            if (childWidth <= myWidth) {
                for (int i = 0; i < tabCount; i++) {
                    tabsContainer.getChildAt(i).setLayoutParams(tabLayoutParams);
                }
            }
            tabsMeasured = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Not consuming touches means dragging the strip does not scroll it; only scrollToChild
        // moves it.
        return false;
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private int roundOffset(float offset) {
            // Example: 0.6 rounds to 1 and 0.5 to 0, so the highlight moves to the next tab only
            // past halfway.
            return offset < 1 && offset > 0.5 ? 1 : 0;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 0 is ViewPager's idle state; once the pager settles, the strip snaps to the
            // current page's tab.
            if (state == 0) {
                scrollToChild(viewPager.getCurrentItem(), 0);
                lastSelectedPage = viewPager.getCurrentItem();
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            // Redraws so onDraw moves the indicator by the new fraction.
            invalidate();
            scrollToChild(position + roundOffset(positionOffset), 0);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    public void setIndicatorColor(int color) {
        this.indicatorColor = color;
        updateTabStyles();
    }

    public void setTabTextColor(int color) {
        this.tabTextColor = color;
        updateTabStyles();
    }

    private final PageChangeListener pageListener = new PageChangeListener();
}
