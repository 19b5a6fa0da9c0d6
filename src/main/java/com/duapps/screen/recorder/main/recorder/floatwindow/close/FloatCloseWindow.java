/*
 * Shows a full-width overlay pinned to the bottom third of the screen, holding a close button that
 * a dragged record window can be dropped onto. It is a single shared instance. attachTo (or
 * attachHidden) must come first, because updateForParams and runOrDefer return early until a
 * record window is set. Each drag update calls updateForParams with the record window's layout
 * params. That call nudges the button toward the drag position and measures how much the two
 * overlap. On a deep enough overlap it turns off edge snapping, vibrates and animates the record
 * window onto the button centre. runOrDefer then runs the drop action once that animation has
 * finished.
 */
package com.duapps.screen.recorder.main.recorder.floatwindow.close;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.recorder.floatwindow.DraggableFloatingWindow;
import com.duapps.screen.recorder.main.recorder.floatwindow.ScreenUtils;
import com.duapps.screen.recorder.ui.FloatingWindow;

import java.util.ArrayList;

public class FloatCloseWindow extends FloatingWindow {
    private View closeView;

    /**
     * Last offset from computeDragOffset; posX is used directly as the button's X translation, and
     * posY feeds computeTargetY.
     */
    private int posX;
    private int posY;
    /**
     * At most one deferred drop action; it is set by runOrDefer and run and cleared when the
     * pull-in animation ends.
     */
    private Runnable endAction;
    /**
     * False from the moment animateTo starts until its animation ends; runOrDefer runs its action
     * immediately only when this is true.
     */
    private boolean ready;

    private DraggableFloatingWindow recordWindow;

    private static FloatCloseWindow instance;
    /**
     * While this holds any tag, dismiss only hides the button and keeps the window attached.
     */
    private ArrayList<String> tags = new ArrayList<>();

    private ValueAnimator animator;
    /**
     * True while the record window is captured over the button; it is flipped by updateForParams
     * and cleared by hideAnimated, and does not reflect the window's own visibility.
     */
    private boolean visible = false;

    private FloatCloseWindow(Context context) {
        super(context);

        // Full width, and a third of the screen height: a 1920 px screen gives a 640 px window.
        // The window is not touchable, so touches fall through to the draggable window beneath it.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        int screenHeight = ScreenUtils.getScreenHeight(this.context);
        setHeight(screenHeight / 3);

        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        setContent(createView());
    }

    /**
     * The context is used only when the instance is first built; later calls return the same
     * instance until dismiss clears it.
     */
    public static FloatCloseWindow getInstance(Context context) {
        if (instance == null) {
            instance = new FloatCloseWindow(context);
        }
        return instance;
    }

    /**
     * INTERSECT_ENOUGH means the record window reaches the button's inner area, which is shrunk by
     * a margin. INTERSECT means it touches only the outer ring.
     */
    public enum IntersectResult {
        INTERSECT_ENOUGH,
        INTERSECT,
        NO_INTERSECT
    }

    private void setPosition(Point position) {
        moveCloseButton(position.x, position.y);
    }

    /**
     * X is applied as given, while Y always passes through computeTargetY, so the vertical
     * position accounts for window height and margin.
     */
    private void moveCloseButton(int x, int y) {
        posX = x;
        posY = y;

        closeView.setTranslationX(posX);
        int destY = computeTargetY();
        closeView.setTranslationY(destY);
    }

    public void attachTo(DraggableFloatingWindow window) {
        recordWindow = window;
        show();
        contentContainer.setVisibility(View.VISIBLE);
        int destY = computeTargetY();
        int x = posX;
        // 入场动画结束前不响应
        closeView.setEnabled(false);
        closeView.animate().alpha(1).translationY(destY).translationX(x).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                closeView.setEnabled(true);
            }
        }).start();
    }

    private void animateTo(Point old, Point end) {
        // Linear interpolation between two points: at fraction 0.5, going from (0,0) to (100,40)
        // gives (50,20). Overshoot pushes the fraction past 1 briefly, so the window overshoots
        // the target and settles back.
        animator = ValueAnimator.ofObject(new TypeEvaluator<Point>() {
            @Override
            public Point evaluate(float fraction, Point startValue, Point endValue) {
                return interpolate(fraction, startValue, endValue);
            }

            public Point interpolate(float fraction, Point old, Point end) {
                int outX = (int) (old.x + fraction * (end.x - old.x));
                int outY = (int) (old.y + fraction * (end.y - old.y));
                return new Point(outX, outY);
            }

        }, old, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                recordWindow.moveTo(point.x, point.y);
            }
        });
        // Animator.cancel also ends in onAnimationEnd, so a pending endAction still runs and ready
        // is restored when updateForParams cancels the pull-in.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (endAction != null) {
                    endAction.run();
                    endAction = null;
                }
                ready = true;
            }
        });

        animator.setInterpolator(new OvershootInterpolator());

        animator.setDuration(100);
        animator.start();

        // Cleared after start so that runOrDefer defers until onAnimationEnd sets it back.
        ready = false;
    }

    /**
     * 判断与关闭按钮的相交程度
     */
    private IntersectResult computeIntersection(WindowManager.LayoutParams params) {
        // 关闭按钮不可见或不可用时直接返回不相交
        if (!closeView.isShown() || !closeView.isEnabled()) {
            return IntersectResult.NO_INTERSECT;
        }
        // The params rect is in window coordinates and the button rect is in screen coordinates.
        // Rect.intersect overwrites viewRect and innerRect, but only its boolean result is used.
        Rect rect = new Rect(params.x, params.y, params.x + params.width,
                params.y + params.height);

        int[] location = new int[2];
        closeView.getLocationOnScreen(location);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.durec_float_window_close_space);
        int w = closeView.getWidth();
        int h = closeView.getHeight();

        Rect viewRect = new Rect(location[0], location[1], location[0] + w, location[1] + h);
        // Each side is shrunk by the margin: a 120×120 button at (300,1500) with a margin of 20
        // gives an inner rect of (320,1520)-(400,1600).
        Rect innerRect = new Rect(location[0] + margin, location[1] + margin, w + location[0] - margin,
                location[1] + h - margin);

        if (!viewRect.intersect(rect)) {
            return IntersectResult.NO_INTERSECT;
        } else {
            if (!innerRect.intersect(rect)) {
                return IntersectResult.INTERSECT;
            } else {
                return IntersectResult.INTERSECT_ENOUGH;
            }
        }
    }

    private Point computeDragOffset(WindowManager.LayoutParams params) {
        // 4% of the distance from the screen centre. On a 1080 px wide screen, x=940 gives
        // (940-540)*0.04=16, so the button leans slightly toward the drag.
        int x = (int) ((params.x - ScreenUtils.getScreenWidth(context) / 2.0f) * 0.04f);
        int y = (int) ((params.y - ScreenUtils.getScreenHeight(context) / 2.0f) * 0.04f);
        return new Point(x, y);
    }

    public void updateForParams(WindowManager.LayoutParams params) {
        if (recordWindow == null) {
            return;
        }
        IntersectResult result = computeIntersection(params);
        boolean intersectEnough = result == IntersectResult.INTERSECT_ENOUGH;
        boolean noIntersect = result == IntersectResult.NO_INTERSECT;

        // Leaving while captured turns snapping back on and stops any pull-in in progress.
        // Entering requires a deep overlap, so brushing the outer ring alone never captures.
        if (visible && noIntersect) {
            //靠边吸边
            recordWindow.setSnapToEdge(true);
            if (animator != null) {
                animator.cancel();
            }
            visible = !visible;
        } else if (!visible && intersectEnough) { //不可见，完全交汇的位置
            recordWindow.setSnapToEdge(false);
            animateToTarget();
            ScreenUtils.vibrate(context);
            visible = !visible;
        }

        // The button follows the drag only while snapping is on, so once captured it stays where
        // the record window was pulled to.
        if (recordWindow.isSnapToEdge()) {
            Point offsetPoint = computeDragOffset(params);
            setPosition(offsetPoint);
        }
    }

    private View createView() {
        FrameLayout container = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.durec_float_window_close_view, null);
        closeView = container.findViewById(R.id.durec_close_circle);
        return container;
    }

    /**
     * 关闭按钮的y偏移
     */
    private int computeTargetY() {
        // A translation measured up from the window's bottom. With a 640 px window, a 120 px
        // button, posY 0 and a 1920 px screen, the margin is (1920/2)*0.04 → 38, giving
        // -640+120+0+38=-482.
        return -getHeight() + closeView.getHeight() + posY + getCloseButtonMargin();
    }

    private int getCloseButtonMargin() {
        return (int) (ScreenUtils.getScreenHeight(context) / 2 * 0.04f);
    }

    /**
     * 将录制窗口移动到关闭按钮中心的动画
     */
    private void animateToTarget() {
        // The end point is the top-left that puts the record window's centre on the button's
        // centre.
        Point center = getTargetCenter();
        int x = center.x;
        int y = center.y;
        int widthOffset = recordWindow.getWidth() / 2;
        int heightOffset = recordWindow.getHeight() / 2;
        Point end = new Point(x - widthOffset, y - heightOffset);
        int posOldX = recordWindow.getX();
        int posOldY = recordWindow.getY();
        Point start = new Point(posOldX, posOldY);
        animateTo(start, end);
    }

    public void addTag(String tag) {
        // Duplicate tags are ignored, so a single removeTag clears a tag however often it was
        // added.
        if (!tags.contains(tag))
            tags.add(tag);
    }

    public void removeTag(String tag) {
        tags.remove(tag);
    }

    /**
     * 存在标记时不移除窗口，只执行隐藏动画
     */
    @Override
    public void dismiss() {
        // 是否包含其他的标记
        if (tags.size() != 0) {
            hideAnimated();
        } else {
            // 同时只允许一个实例
            super.dismiss();
            instance = null;
        }
    }

    @Override
    protected String getTag() {
        return "关闭按钮悬浮框";
    }

    /**
     * 在WindowManager中提前挂载的悬浮窗口
     */
    public void attachHidden() {
        show();
        // 默认情况下隐藏关闭按钮
        contentContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * 隐藏的动画
     */
    public void hideAnimated() {
        // Fades the button out while sliding it down by its own height; only when that ends is the
        // content hidden and the captured state cleared.
        closeView.animate().alpha(0).translationY(closeView.getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                contentContainer.setVisibility(View.INVISIBLE);
                visible = false;
            }
        }).setDuration(200).start();
    }

    /**
     * @param runnable 关闭按钮可见时执行，动画未结束则延后到动画结束
     * @param away     关闭按钮不可见时，隐藏后执行
     */
    public void runOrDefer(Runnable runnable, Runnable away) {
        if (recordWindow == null) {
            return;
        }
        // A second call before the animation ends replaces the earlier deferred action. In the
        // not-captured case, the hide is started first and away then runs within this call.
        if (isVisible()) {
            if (ready) {
                runnable.run();
            } else {
                endAction = runnable;
            }
        } else {
            hideAnimated();
            if (away != null) {
                away.run();
            }
        }
    }

    public Point getTargetCenter() {
        return ScreenUtils.getViewCenter(closeView);
    }

    public boolean isVisible() {
        return visible;
    }
}
