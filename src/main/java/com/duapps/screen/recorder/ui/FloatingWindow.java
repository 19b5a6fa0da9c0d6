/*
 * Base class for a single overlay window. It owns a KeyAwareLayout container and adds it to the
 * WindowManager using params from createLayoutParams. The static getWindowType picks the overlay
 * type from the SDK level and device checks; CommonDialog and needsOverlayPermission reuse it.
 * show() clamps the position inside the screen and then either adds the container or moves it.
 * dismiss() removes it, and the onShown and onPaused hooks report each transition. setContent must
 * supply a child before the first show.
 */
package com.duapps.screen.recorder.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.baidu.crabsdk.CrabSDK;
import com.briromex.base.log.Logger;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.recorder.floatwindow.ScreenUtils;
import com.duapps.screen.recorder.utils.DeviceUtils;

/**
 * @brief 一个抽象的悬浮窗口管理.
 */
public abstract class FloatingWindow {
    private static final String TAG = "FloatingWindow";
    public final Context context;
    private final WindowManager windowManager;
    private int margin = 0;
    protected WindowManager.LayoutParams layoutParams;
    public ViewGroup contentContainer;
    /**
     * This flag becomes true only after addView succeeds, and dismiss clears it.
     */
    private boolean shown = false;
    private KeyBackListener backListener;

    private static final int WINDOW_TYPE_MIUI = 0;
    private static final int WINDOW_TYPE_NORMAL = 1;

    /**
     * createLayoutParams can be overridden and runs inside this constructor, so a subclass
     * override executes before the subclass's own field initializers.
     */
    public FloatingWindow(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = createLayoutParams();
        this.contentContainer = new KeyAwareLayout(this.context);
    }

    /**
     * Example traces: API 26 and above gets APPLICATION_OVERLAY, and API 25 gets SYSTEM_ALERT. On
     * API 23–24, MIUI or Flyme gets SYSTEM_ALERT; otherwise the result is TOAST if hasOverlayOp is
     * true, else SYSTEM_ALERT. If hasOverlayOp throws, it counts as false.
     */
    private static int getWindowType(Context context, int windowMode) {
        boolean hasOverlayOp = false;
        try {
            hasOverlayOp = DeviceUtils.hasOverlayOp(context);
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }

        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) { // for N 7.1
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (DeviceUtils.isMiui() || DeviceUtils.isFlyme()) {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                if (hasOverlayOp) {
                    type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
            }
        } else {
            // 6.0以下
            if (DeviceUtils.isMiui()) {
                // Below API 23 on MIUI, the MIUI mode always returns SYSTEM_ALERT. The normal mode
                // returns it only if canDrawOverlays is true; otherwise it falls through to the
                // overlay-op check below.
                if (windowMode == WINDOW_TYPE_MIUI) {
                    type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    return type;
                } else {
                    boolean miui = false;
                    try {
                        miui = DeviceUtils.canDrawOverlays(context);
                    } catch (Exception e) {
                        Logger.debug(TAG, e);
                    }
                    if (miui) {
                        type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        return type;
                    }
                }
            }

            if (hasOverlayOp) {
                type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        }

        return type;
    }

    private static void logState(boolean canDrawOverlays, boolean hasOverlayOp, String fail) {
    }

    private static boolean isExpectedWindowType(int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    /**
     * Returns true when canDrawOverlays is false or threw, and the MIUI-mode type equals
     * APPLICATION_OVERLAY on API 26+ or SYSTEM_ALERT below. Example: on API 24, a non-MIUI device
     * with the overlay op gets TOAST, so the result is false.
     */
    public static boolean needsOverlayPermission(Context context) {
        boolean canDrawOverlays = false;
        String fail = null;
        try {
            canDrawOverlays = DeviceUtils.canDrawOverlays(context);
        } catch (Exception e) {
            Logger.debug(TAG, e);
            fail = "_drawoverlay error";
        }

        boolean toast = false;
        try {
            toast = DeviceUtils.hasOverlayOp(context);
        } catch (Exception e) {
            Logger.debug(TAG, e);
            fail += "_toast error";
        }

        logState(canDrawOverlays, toast, fail);

        int type = getWindowType(context, WINDOW_TYPE_MIUI);
        if ((!canDrawOverlays) && isExpectedWindowType(type)) {
            return true;
        } else {
            return false;
        }
    }

    public static int getWindowType(Context context) {
        return getWindowType(context, WINDOW_TYPE_NORMAL);
    }

    private WindowManager.LayoutParams buildParams() {
        int type = getWindowType(context);
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // 窗口以外的事件会分发到其后的窗口
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN // 全屏显示
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 窗口区域响应焦点事件,否则其后的窗口的key事件都不能收到。可以响应返回键/菜单，不可响应home键/多任务
        ;

        // The window starts at 200 by 200 pixels. The TRANSLUCENT format given here is replaced by
        // RGBA_8888 on the next line.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                200,
                200,
                type,
                flags,
                PixelFormat.TRANSLUCENT);
        params.format = PixelFormat.RGBA_8888;
        // LEFT|TOP gravity makes x and y offsets from the screen's top-left corner, which the
        // clamping in show, setX and setY relies on.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.windowAnimations = 0;
        return params;
    }

    public void setContent(View child) {
        contentContainer.removeAllViews();
        contentContainer.addView(child);
    }

    public void show() {
        Logger.debug(TAG, "show now: " + shown);
        // Example: with screen width 1080, margin 0, width 200 and x 950, x becomes min(880, 950)
        // = 880. An x of -30 becomes max(0, -30) = 0.
        layoutParams.x = Math.min(DeviceUtils.getScreenWidth(context) - margin - getWidth(), Math.max(margin, layoutParams.x));
        layoutParams.y = Math.min(DeviceUtils.getScreenHeight(context) - margin - getHeight(), Math.max(margin, layoutParams.y));
        if (shown) {
            try {
                windowManager.updateViewLayout(contentContainer, layoutParams);
            } catch (Exception e) {
                Logger.warn(TAG, "window update position failed: " + e.getMessage());
            }
        } else {
            // The first show needs content, so with no child it throws before the window manager
            // is touched.
            if (contentContainer.getChildCount() == 0) {
                throw new IllegalStateException("mContent can't be null, Please call setContentView(View v)");
            }
            try {
                windowManager.addView(contentContainer, layoutParams);
            } catch (Exception e) {
                // Not added (e.g. no overlay permission): the window stays hidden, and a later
                // show() tries to add it again.
                Logger.debug(TAG, "window add failed: " + e.getMessage());
                return;
            }
            // The state flag, onShown and the app-start report happen only after a successful add.
            shown = true;
            onShown();
            UsageReporter.reportAppStart();

        }
    }

    public void setX(int v) {
        // This clamps the same way as show but only stores the value; the window moves on the next
        // show().
        layoutParams.x = Math.min(DeviceUtils.getScreenWidth(context) - margin - getWidth(), Math.max(margin, v));
    }

    public void setPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        show();
    }

    public void dismiss() {
        Logger.debug(TAG, "dismiss now: " + shown);
        if (shown) {
            try {
                windowManager.removeView(contentContainer);
            } catch (Exception e) {
                Logger.error(TAG, "removeView error: " + e.getMessage());
            } finally {
                // Even if removeView throws, the window counts as dismissed and onPaused runs, so
                // a later show() calls addView again.
                shown = false;
                onPaused();
            }
        }
    }

    public void setY(int v) {
        layoutParams.y = Math.min(DeviceUtils.getScreenHeight(context) - margin - getHeight(), Math.max(margin, v));
    }

    protected void onPaused() {
        CrabSDK.onPause(context);
    }

    protected abstract String getTag();

    public void setGravity(int v) {
        layoutParams.gravity = v;
    }

    protected WindowManager.LayoutParams createLayoutParams() {
        return buildParams();
    }

    public void setWidth(int width) {
        layoutParams.width = width;
    }

    public void setHeight(int height) {
        layoutParams.height = height;
    }

    public View getContentView() {
        return contentContainer;
    }

    public int getX() {
        return layoutParams.x;
    }

    public int getY() {
        return layoutParams.y;
    }

    /**
     * margin is private and assigned only where it is declared, so these getters return 0.
     */
    public int getMargin() {
        return margin;
    }

    public int getScreenMargin() {
        return margin;
    }

    public int getMaxX() {
        return ScreenUtils.getScreenWidth(context) - margin;
    }

    public int getMaxY() {
        return ScreenUtils.getScreenHeight(context) - margin;
    }

    public int getPadding() {
        return margin;
    }

    /**
     * Paired with onPaused: onShown runs after each add and onPaused after each removal.
     */
    protected void onShown() {
        UsageReporter.reportScreenView(getTag());
        CrabSDK.onResume(context);
    }

    public boolean isShowing() {
        return shown;
    }

    public int getWidth() {
        return layoutParams.width;
    }

    public int getHeight() {
        return layoutParams.height;
    }

    /**
     * 自定义FrameLayout，处理KEYCODE_BACK
     */
    private class KeyAwareLayout extends FrameLayout {

        public KeyAwareLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Only back-key ACTION_UP goes to the listener, and it is consumed. Down events, or a
            // back press with no listener, fall through to normal dispatch.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (backListener != null) {
                    backListener.onKeyBack();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }

    }

    public interface KeyBackListener {

        void onKeyBack();
    }
}
