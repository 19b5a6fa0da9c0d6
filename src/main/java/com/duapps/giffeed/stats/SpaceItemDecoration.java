/*
 * Adds equal spacing around items in a RecyclerView by filling each item's offset rectangle with
 * the same space on all four sides.
 */
package com.duapps.giffeed.stats;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int space;
    private boolean includeEdge = false;

    public SpaceItemDecoration(int spanCount, int space) {
        this(spanCount, space, false);
    }

    public SpaceItemDecoration(int spanCount, int space, boolean includeEdge) {
        this.spanCount = spanCount;
        this.space = space;
        this.includeEdge = includeEdge;
    }

    /**
     * With includeEdge set, the item at adapter position 0 gets no offset; in every other case the
     * item gets space on top, left, right and bottom. For example, space 8 gives each item 8 px on
     * every side, so neighbours end up 16 px apart.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position

        if (includeEdge && position == 0) {
            outRect.set(0, 0, 0, 0);
        } else {
            if (position == 0 || position == 1) {
                outRect.top = 0;
            }
            outRect.top = space;
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
        }
    }
}
