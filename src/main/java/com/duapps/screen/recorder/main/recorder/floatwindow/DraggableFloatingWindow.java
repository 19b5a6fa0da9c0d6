/*
 * Makes a floating window draggable by touch and able to slide to the screen edge nearest its
 * center. The inner DragLayout records raw touch coordinates on every dispatched event. It takes
 * over the gesture once the finger moves past the touch slop, moves the window while keeping the
 * point first grabbed under the finger, and on release reports the drag end and a fling speed from
 * the sample-based VelocityTracker. Position, press/release and animation-finished events go to
 * three listener interfaces. snapToEdge asks ScreenUtils for the nearest edge and animates one
 * window coordinate toward it with animateX or animateY, blocking clicks on the content until the
 * animation ends.
 */
package com.duapps.screen.recorder.main.recorder.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.List;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.ui.FloatingWindow;

public abstract class DraggableFloatingWindow extends FloatingWindow {
    /**
     * True from the first move handled by DragLayout.onTouchEvent until the next up or cancel.
     * dispatchTouchEvent reads it before passing an up on, and that read decides which of two
     * places reports onReleased.
     */
    private boolean dragging = false;
    private boolean draggable = true;
    /**
     * When true, drag moves go through setPosition; when false, updatePosition only writes
     * layoutParams.x and y.
     */
    private boolean snapToEdge = true;
    private DragStateListener dragStateListener;
    private PositionListener positionListener;
    /**
     * Raw screen coordinates shared by DragLayout's handlers: down is the press point, touch is
     * the current event, and offset is the press point minus the window origin.
     */
    private float downX, downY, touchX, touchY, offsetX, offsetY;
    private int touchSlop;

    public DraggableFloatingWindow(Context context) {
        super(context);
        // Adds the platform's private no-move-animation flag to the window's layout params by
        // reflection; if the field can't be reached, the params stay as they are.
        ScreenUtils.disableMoveAnimation(layoutParams);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Minimum travel in pixels before onInterceptTouchEvent treats a touch as a drag.
        touchSlop = configuration.getScaledTouchSlop();
    }

    public void moveTo(int x, int y) {
        setPosition(x, y);
    }

    private void updatePosition() {
        // Keeps the grabbed point under the finger. A press at raw x 500 with layoutParams.x 420
        // gives offsetX 80, so a move to 560 places the window at 480.
        int x = (int) (touchX - offsetX);
        int y = (int) (touchY - offsetY);
        if (snapToEdge) {
            setPosition(x, y);
        } else {
            // Only the fields are written here; nothing in this method pushes them to the window.
            layoutParams.x = x;
            layoutParams.y = y;
        }
    }

    /**
     * Animates layoutParams.x from its current value to x over 300 ms, calling show() on each
     * frame to apply the value. At the end, clicks are restored before onFinished is called;
     * onFinished may be null.
     */
    protected void animateX(int x, final OnFinishedListener onFinished) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.x, x);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.x = (int) animation.getAnimatedValue();
                show();
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentContainer.setClickable(true);
                if (null != onFinished) {
                    onFinished.onFinished();
                }
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();
        // Disabled right after start so a tap can't land while the window is sliding;
        // onAnimationEnd re-enables it.
        contentContainer.setClickable(false);
    }

    /**
     * Same pattern as animateX for layoutParams.y: 300 ms, show() on each frame, clicks blocked
     * until the end.
     */
    protected void animateY(int y, final OnFinishedListener onFinished) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.y, y);
        valueAnimator.setInterpolator(new DecelerateInterpolator(2f));
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                layoutParams.y = (int) animation.getAnimatedValue();
                show();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentContainer.setClickable(true);
                if (null != onFinished) {
                    onFinished.onFinished();
                }
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();
        contentContainer.setClickable(false);
    }

    public void snapToEdgeWithoutCallback() {
        snapToEdge(null);
    }

    public void snapToEdge(final OnFinishedListener onFinished) {
        getPadding();
        // Left or right moves only x, to getMargin() or to getMaxX() minus the window width. Top
        // or bottom moves only y, to getScreenMargin() or to getMaxY() minus the height. The other
        // coordinate is kept.
        int nearestEdge = getNearestEdge();
        // edges: 0 top, 1 left, 2 right, 3 bottom
        if (nearestEdge != 0 && nearestEdge != 3) {
            animateX(nearestEdge == 1 ? getMargin() : getMaxX() - getWidth(), onFinished);
        } else {
            animateY(nearestEdge == 0 ? getScreenMargin() : getMaxY() - getHeight(), onFinished);
        }
    }

    public void setPositionListener(PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    public void setDragStateListener(DragStateListener dragStateListener) {
        this.dragStateListener = dragStateListener;
    }

    // Called when a touch sequence is taken over as a drag; nothing to prepare here.
    private void onDragStarted() {
    }

    public void setSnapToEdge(boolean snapToEdge) {
        this.snapToEdge = snapToEdge;
    }

    public boolean isSnapToEdge() {
        return snapToEdge;
    }

    public int getCenterX() {
        // Uses integer division: a window at x 100 with width 75 has center 137.
        return getX() + getWidth() / 2;
    }

    public int getCenterY() {
        return getY() + getHeight() / 2;
    }

    /**
     * Maps the nearest edge to a rotation in degrees: left 0, top 90, right 180, bottom 270.
     */
    protected float getRotationAngle() {
        int edge = getNearestEdge();
        float rotation = 0;
        switch (edge) {
            case 0:
                rotation = 90;
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 270;
                break;
            default:
                break;
        }
        return rotation;
    }

    public int getNearestEdge() {
        // Uses the window center, so the edge chosen depends on where the middle of the window
        // lies, not its corner.
        return ScreenUtils.getNearestEdge(context, getCenterX(), getCenterY());
    }


    /**
     * Root layout for the window content; it turns touch sequences into window drags while letting
     * taps reach its children.
     */
    public class DragLayout extends FrameLayout {

        public DragLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // A disabled layout consumes nothing and updates no touch state.
            if (!isEnabled()) {
                return false;
            }
            int eventAction = event.getAction();
            // Recorded for every event before dispatch, so onInterceptTouchEvent and onTouchEvent,
            // which run inside super.dispatchTouchEvent, see the current raw position.
            touchX = event.getRawX();
            touchY = event.getRawY();
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    offsetX = touchX - layoutParams.x;
                    offsetY = touchY - layoutParams.y;
                    downX = touchX;
                    downY = touchY;
                    if (null != dragStateListener) {
                        dragStateListener.onPressed();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release after a drag is reported from onTouchEvent instead. dragging is
                    // still true here because this check runs before the event is passed on, so
                    // each up reports onReleased at most once.
                    if (!dragging) {
                        if (null != dragStateListener) {
                            dragStateListener.onReleased();
                        }
                    }
                    break;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            boolean intercepted = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (draggable) {
                        // The drag starts once either axis has moved past the slop from the press
                        // point. With a slop of 16, a move from 100 to 120 (20 px) is taken over
                        // and a move to 110 is not. After interception, the framework sends the
                        // child a cancel and routes later events of the gesture to onTouchEvent.
                        if (Math.abs(downX - touchX) > touchSlop || Math.abs(downY - touchY) > touchSlop) {
                            onDragStarted();
                            intercepted = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            return intercepted || super.onInterceptTouchEvent(event);
        }

        private VelocityTracker velocityTracker;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true while draggable keeps the whole sequence here, including a down that
            // no child consumed. When not draggable, the event goes back to the parent unhandled.
            if (draggable) {
                // Created on the first event handled here and dropped at each up or cancel, so
                // each gesture gets fresh samples.
                if (velocityTracker == null) {
                    velocityTracker = new VelocityTracker();
                }
                velocityTracker.addMovement(event);

                int eventAction = event.getAction();
                switch (eventAction) {
                    case MotionEvent.ACTION_MOVE:
                        if (!dragging) {
                            dragging = true;
                            if (null != positionListener) {
                                // Listeners get the live layoutParams before updatePosition runs,
                                // so they see the position from the previous event.
                                positionListener.onDragBegin(layoutParams);
                            }
                        } else {
                            if (null != positionListener) {
                                positionListener.onDragMove(layoutParams);
                            }
                        }
                        updatePosition();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Only a gesture that moved counts as a drag; a plain up or cancel just
                        // resets the tracker.
                        if (dragging) {
                            dragging = false;
                            if (null != positionListener) {
                                positionListener.onDragEnd(layoutParams);
                            }
                            if (null != dragStateListener) {
                                dragStateListener.onReleased();
                            }

                            if (null != velocityTracker) {
                                // Velocity is in pixels per millisecond because event times are in
                                // milliseconds; it is capped at 3.0.
                                velocityTracker.computeVelocity(1, 3.0f);
                                Logger.log("DragFloatingWindow", "(" + velocityTracker.getVelocityX() + ", " + velocityTracker
                                        .getVelocityY() + ")");
                                if (null != positionListener) {
                                    positionListener.onFling(velocityTracker.getVelocityX(), velocityTracker.getVelocityY());
                                }
                            }
                        }
                        velocityTracker = null;
                        break;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Estimates fling speed from the last five raw touch samples of a gesture.
     */
    private class VelocityTracker {
        private List<TouchSample> samples;
        private float velocityX;
        private float velocityY;

        public VelocityTracker() {
            samples = new LinkedList<TouchSample>();
        }

        /**
         * Averages the speeds of the intervals between consecutive samples, at most four
         * intervals, then scales by time and caps at maxVelocity. Samples at 0, 10 and 20 ms with
         * x 0, 20 and 50 give 2.0 and 3.0, an average of 2.5. Only the upper bound is applied, so
         * negative speeds pass unchanged.
         */
        public void computeVelocity(int time, float maxVelocity) {
            int count = 4;
            if (samples.size() < 5) {
                count = samples.size() - 1;
            }
            float[] sampleX = new float[count];
            float[] sampleY = new float[count];
            float tempVelocityX = 0.0f;
            float tempVelocityY = 0.0f;

            int offset = 0;
            for (int i = 0; i < count; i++) {
                TouchSample a = samples.get(offset);
                TouchSample b = samples.get(offset + 1);
                long duration = b.time - a.time;
                sampleX[i] = (b.x - a.x) / duration;
                tempVelocityX += sampleX[i];
                sampleY[i] = (b.y - a.y) / duration;
                tempVelocityY += sampleY[i];
                offset++;
            }

            velocityX = (tempVelocityX / count) * time;
            if (velocityX > maxVelocity) {
                velocityX = maxVelocity;
            }

            velocityY = (tempVelocityY / count) * time;
            if (velocityY > maxVelocity) {
                velocityY = maxVelocity;
            }
        }

        public float getVelocityX() {
            return velocityX;
        }

        public float getVelocityY() {
            return velocityY;
        }

        public void addMovement(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    samples.clear();
                    break;
                default:
                    break;
            }

            // Keeps a sliding window of five samples by dropping the oldest; a down clears the
            // list so a new gesture starts empty.
            if (samples.size() == 5) {
                samples.remove(0);
            }
            samples.add(new TouchSample(event.getRawX(), event.getRawY(), event.getEventTime()));
        }

        public class TouchSample {
            float x;
            float y;
            long time;

            public TouchSample(float x, float y, long time) {
                this.x = x;
                this.y = y;
                this.time = time;
            }
        }
    }

    /**
     * Drag callbacks; each receives the window's own layoutParams object, passed as the field
     * itself.
     */
    public interface PositionListener {

        public void onDragBegin(WindowManager.LayoutParams layoutParams);

        public void onDragEnd(WindowManager.LayoutParams layoutParams);

        public void onDragMove(WindowManager.LayoutParams layoutParams);

        public void onFling(float velocityX, float velocityY);
    }

    /**
     * onPressed fires on every down. onReleased fires from dispatchTouchEvent on an up without a
     * drag, or from onTouchEvent at the end of a drag, including a drag ended by cancel.
     */
    public interface DragStateListener {

        public void onReleased();

        public void onPressed();
    }

    /**
     * Called after animateX or animateY ends and clicks are restored.
     */
    public interface OnFinishedListener {

        public void onFinished();
    }
}
