package com.duapps.gifmaker.util;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.gifmaker.GIFMakerApp;

public class ViewUtils {
    /**
     * Read once when the class loads, so the app instance must already exist by then.
     */
    private static final float density = GIFMakerApp.getInstance().getResources().getDisplayMetrics().density;

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds positive values half up. For example, density 2.75 and
        // 10 dp give 27.5 + 0.5 = 28.0, so 28 px.
        return (int)(density * dp + 0.5f);
    }

    /**
     * Both positions are window coordinates, so the difference is the view's offset inside
     * rootView. For example, (120, 300) minus (20, 100) gives (100, 200).
     */
    public static Point getRelativeLocation(View view, ViewGroup rootView) {
        final int[] viewLocation = new int[2];
        final int[] parentLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        rootView.getLocationInWindow(parentLocation);
        return new Point(viewLocation[0] - parentLocation[0], viewLocation[1] - parentLocation[1]);
    }

    /**
     * The view must already have layout params. The cast to T is unchecked.
     */
    public static <T extends ViewGroup.LayoutParams> void setHeight(View view, int height) {
        T params =  (T)view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public static <T extends ViewGroup.LayoutParams> void setSize(View view, int width, int height) {
        T params =  (T)view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * The view's layout params must be MarginLayoutParams, otherwise the cast throws
     * ClassCastException.
     */
    public static void setTopMargin(View view, int topMargin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin = topMargin;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Adds to the current margin, so repeated calls accumulate.
     */
    public static void addTopMargin(View view, int deltaTopMargin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.topMargin += deltaTopMargin;
        view.setLayoutParams(layoutParams);
    }

    public static void addBottomMargin(View view, int deltaBottomMargin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin += deltaBottomMargin;
        view.setLayoutParams(layoutParams);
    }
}
