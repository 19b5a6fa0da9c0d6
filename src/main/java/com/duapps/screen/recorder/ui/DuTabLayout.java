package com.duapps.screen.recorder.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/**
 * A TabLayout whose selected-tab indicator can have a fixed width, centred under the tab.
 */
public class DuTabLayout extends TabLayout {
    public DuTabLayout(Context context) {
        super(context);
    }

    public DuTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DuTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Draws the selected-tab indicator widthPx wide, centred in the tab. TabLayout tints the
     * indicator with its indicator colour.
     */
    public void setIndicatorWidth(int widthPx) {
        setSelectedTabIndicator(new CenteredBarDrawable(widthPx));
    }

    /** A bar of a fixed width, centred in the bounds that TabLayout gives the indicator. */
    private static class CenteredBarDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int width;

        CenteredBarDrawable(int width) {
            this.width = width;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int barWidth = Math.min(width, bounds.width());
            int left = bounds.centerX() - barWidth / 2;
            canvas.drawRect(left, bounds.top, left + barWidth, bounds.bottom, paint);
        }

        @Override
        public void setTintList(ColorStateList tint) {
            if (tint != null) {
                paint.setColor(tint.getDefaultColor());
                invalidateSelf();
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
