/*
 * A ViewGroup that places children left to right and wraps to a new row when the next child would
 * pass the right edge, leaving lineSpacing pixels between rows. onMeasure measures every visible
 * child and adds up row heights to size itself. onLayout repeats the same wrap test with the
 * measured sizes, positions each child, and records in lineCounts how many children land on each
 * row. Both passes must keep the same wrap rule, or children land in rows the measured height did
 * not allow for. Margins count only when a child has MarginLayoutParams, which the generate
 * methods supply.
 */
package com.duapps.giffeed.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.giffeed.R;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    private int lineSpacing = 0;

    List<View> childViews = new ArrayList<>();

    /**
     * Holds the number of children on each row from the latest onLayout, in row order; it is
     * rebuilt on every layout.
     */
    List<Integer> lineCounts = new ArrayList<>();

    private int availableWidth;

    private Context context;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        // Reads lineSpacing from XML in pixels, defaulting to 0 when unset.
        lineSpacing = typedArray.getDimensionPixelSize(R.styleable.FlowLayout_lineSpacing, 0);
        typedArray.recycle();
    }

    public MarginLayoutParams createDefaultMarginParams() {
        // Children added without params still get MarginLayoutParams, with all margins zero.
        return new MarginLayoutParams(super.generateDefaultLayoutParams());
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return createDefaultMarginParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        // This is the content width between the paddings: with r - l = 300 and padding 10 on each
        // side it is 280.
        availableWidth = r - l - paddingLeft - paddingRight;
        int xPos = paddingLeft;
        int yPos = paddingTop;
        lineCounts.clear();
        // Row width is tracked including both paddings, so the wrap test compares it with the full
        // view width, which is availableWidth plus the paddings.
        int cumulateWidth = paddingLeft + paddingRight;
        int childHeight = 0;
        int lineCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = this.getChildAt(i);
            if(child.getVisibility() != GONE) {
                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();
                LayoutParams layoutParams = child.getLayoutParams();
                // These are the child's edges, despite the Margin names. They default to the pen
                // position, and the margin branch shifts them by the left and top margins.
                int leftMargin = xPos;
                int topMargin = yPos;
                int rightMargin = xPos + width;
                int bottomMargin = yPos + height;
                int horizontalSpacing = 0, verticalSpacing = 0;
                if (layoutParams instanceof MarginLayoutParams) {
                    final MarginLayoutParams lp = (MarginLayoutParams) layoutParams;
                    horizontalSpacing = lp.leftMargin + lp.rightMargin;
                    verticalSpacing = lp.topMargin + lp.bottomMargin;
                    leftMargin = xPos + lp.leftMargin;
                    topMargin = yPos + lp.topMargin;
                    rightMargin = xPos + lp.leftMargin + width;
                    bottomMargin = yPos + lp.topMargin + height;
                }
                // Example with width 300, padding 10 on each side, no margins and 100 px children:
                // the first two bring the row to 220, the third would make 320 > 300, so it moves
                // to a new row. A child wider than the row still triggers this on an empty line,
                // recording a row of 0 children and moving down by lineSpacing alone.
                if ((cumulateWidth + width + horizontalSpacing) > (availableWidth + paddingLeft + paddingRight)) {
                    lineCounts.add(lineCount);
                    lineCount = 0;
                    xPos = paddingLeft;
                    // The new row starts below the tallest child of the previous row, margins
                    // included, plus lineSpacing.
                    yPos = yPos + childHeight + lineSpacing;
                    childHeight = 0;
                    cumulateWidth = paddingLeft + paddingRight;
                    // The edges computed before the wrap used the old pen position, so they are
                    // rebuilt for the start of the new row.
                    if (layoutParams instanceof MarginLayoutParams) {
                        final MarginLayoutParams lp = (MarginLayoutParams) layoutParams;
                        leftMargin = xPos + lp.leftMargin;
                        topMargin = yPos + lp.topMargin;
                        rightMargin = xPos + lp.leftMargin + width;
                        bottomMargin = yPos + lp.topMargin + height;
                    } else {
                        leftMargin = xPos;
                        topMargin = yPos;
                        rightMargin = xPos + width;
                        bottomMargin = yPos + height;
                    }
                }
                child.layout(leftMargin, topMargin, rightMargin, bottomMargin);
                lineCount++;
                // Row height is the tallest child plus its vertical margins.
                childHeight = (verticalSpacing + height) > childHeight ? (verticalSpacing + height) : childHeight;
                cumulateWidth += horizontalSpacing + width;
                // Advancing by both margins leaves this child's right margin before the next
                // child's left margin.
                xPos += horizontalSpacing + width;
            }
        }

        // Adds the last row, which no wrap closed. With no visible children this records a single
        // 0.
        lineCounts.add(lineCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthResult = 0;
        int heightResult = 0;
        int widthLimit = 0;
        int leftOffset = 0;
        int rightOffset = 0;
        int accumulatedMarginHeight = 0;
        int linesWidth = 0;
        int currentLineWidth = 0;
        int horizontalSpacing = 0;
        int verticalSpacing = 0;
        int topOffset = 0;

        // Width is taken as the spec size whatever the mode, and it also becomes the measured
        // width.
        widthLimit = MeasureSpec.getSize(widthMeasureSpec);
        int heightLimit = MeasureSpec.getSize(heightMeasureSpec);
        int sizeModeHeight = MeasureSpec.getMode(heightMeasureSpec);

        leftOffset = getPaddingLeft();
        rightOffset = getPaddingRight();
        topOffset = getPaddingTop();
        int bottomOffset = getPaddingBottom();
        linesWidth = leftOffset + rightOffset;
        currentLineWidth = linesWidth;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() != GONE) {
                int height = 0;
                int width = 0;

                horizontalSpacing = 0;
                verticalSpacing = 0;
                LayoutParams layoutParams = child.getLayoutParams();
                if(layoutParams instanceof MarginLayoutParams) {
                    // heightUsed is the top of the current row, so later rows get less vertical
                    // room under a bounded height spec. widthUsed is 0, so each child may be as
                    // wide as the whole row.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, topOffset);
                    MarginLayoutParams margin = (MarginLayoutParams)layoutParams;
                    horizontalSpacing = margin.leftMargin + margin.rightMargin;
                    verticalSpacing = margin.topMargin + margin.bottomMargin;
                }
                else {
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                }

                width = child.getMeasuredWidth();
                height = child.getMeasuredHeight();
                // Same wrap rule as onLayout: widthLimit is the full width, and currentLineWidth
                // already includes both paddings.
                if(currentLineWidth + width + horizontalSpacing > widthLimit) {
                    // topOffset becomes the top of the new row: the previous row's top, plus its
                    // tallest child with margins, plus lineSpacing.
                    topOffset = topOffset + accumulatedMarginHeight + lineSpacing;
                    accumulatedMarginHeight = 0;
                    currentLineWidth = leftOffset + rightOffset;
                }
                accumulatedMarginHeight = (verticalSpacing + height) > accumulatedMarginHeight ? (verticalSpacing + height) : accumulatedMarginHeight;
                currentLineWidth = currentLineWidth + horizontalSpacing + width;
            }
        }
        widthResult = widthLimit;
        // Two 50 px rows with top padding 10, lineSpacing 8 and bottom padding 10 give 68 + 50 +
        // 10 = 128, since the second row's top is 10 + 50 + 8.
        heightResult = topOffset + accumulatedMarginHeight + bottomOffset;
        if (sizeModeHeight == MeasureSpec.EXACTLY) {
            // An exact height spec replaces the content height.
            heightResult = heightLimit;
        }
        setMeasuredDimension(widthResult, heightResult);
    }

}
