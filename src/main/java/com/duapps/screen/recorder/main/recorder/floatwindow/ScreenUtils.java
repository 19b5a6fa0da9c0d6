/*
 * Static screen helpers for the floating windows: display size from the default display's metrics,
 * a short vibration, the screen edge nearest a point, a view's on-screen center, and setting a
 * hidden layout flag by reflection. getNearestEdge builds on the two size getters.
 */
package com.duapps.screen.recorder.main.recorder.floatwindow;

import android.content.Context;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

import com.briromex.base.thread.BackgroundExecutor;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Vibrates for 100 ms and cancels the vibrator 100 ms later from the background executor.
     */
    public static void vibrate(Context context) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        BackgroundExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
            }
        }, 100);
    }

    // Returns the screen edge nearest to (x, y): 0 top, 1 left, 2 right, 3 bottom.
    public static int getNearestEdge(Context context, int x, int y) {
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        // Distances to each edge. A point at (100, 900) on a 1080 by 1920 screen gives left 100,
        // right 980, top 900 and bottom 1020, so the answer is left.
        int distanceLeft = x;
        int distanceRight = screenWidth - distanceLeft;
        int distanceTop = y;
        int distanceBottom = screenHeight - distanceTop;

        int position = 1;
        // Ties resolve in the order left, right, top, bottom, because the first branch whose
        // distance is no larger than the other three wins.
        if (distanceLeft <= distanceRight && distanceLeft <= distanceBottom && distanceLeft <= distanceTop) {
            position = 1;
        } else if (distanceRight <= distanceLeft && distanceRight <= distanceTop && distanceRight <= distanceBottom) {
            position = 2;
        } else if (distanceTop <= distanceLeft && distanceTop <= distanceRight && distanceTop <= distanceBottom) {
            position = 0;
        } else if (distanceBottom <= distanceLeft && distanceBottom <= distanceRight && distanceBottom <= distanceTop) {
            position = 3;
        }
        return position;
    }

    public static Point getViewCenter(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Top-left corner on screen plus half the measured size; before the view is measured, the
        // sizes are zero and this returns the corner.
        Point point = new Point(location[0], location[1]);

        point.x += view.getMeasuredWidth() / 2;
        point.y += view.getMeasuredHeight() / 2;
        return point;
    }

    public static void disableMoveAnimation(WindowManager.LayoutParams params) {
        try {
            // getField finds only public fields, so on a platform that hides or lacks either field
            // the call throws and the params are left as they were.
            Class layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
            Field privateFlagField = layoutParamsClass.getField("privateFlags");
            Field noMoveAnimationField = layoutParamsClass.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
            int oldPrivateFlag = privateFlagField.getInt(params);
            int mask = noMoveAnimationField.getInt(params);
            privateFlagField.setInt(params, oldPrivateFlag | mask);
        } catch (ClassNotFoundException ignore) {
        } catch (Exception ignore) {
        }
    }
}
