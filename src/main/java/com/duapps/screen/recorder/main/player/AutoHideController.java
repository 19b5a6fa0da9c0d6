/*
 * Keeps a media controller view on screen for a limited time and fades it in and out, while the
 * subclass supplies the view, the playback check and the progress refresh. A call to show or
 * showFor fades the controls in if they are hidden, starts a repeating progress refresh through
 * the handler and schedules a delayed hide message. When that message arrives, the controls fade
 * out and end up INVISIBLE. The handler, the fade animator and the controlsVisible flag are shared
 * by these steps, and detaching from the window clears the animator and all pending messages.
 */
package com.duapps.screen.recorder.main.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class AutoHideController extends FrameLayout {
    public interface OnVisibilityChangeListener {
        public void onVisibilityChanged(int visibility);
    }


    protected static final int MSG_HIDE = 1;
    protected static final int MSG_UPDATE = 2;

    protected static final int UPDATE_PLAY_TIME = 200;

    protected static final int FADE_DURATION = 300;

    protected static final int DEFAULT_TIMEOUT_MS = 3000;

    /**
     * Only show reads this value in this class.
     */
    protected int state = 2;

    /**
     * Becomes true when a fade-in starts and false when a fade-out starts, not when either
     * animation finishes; showFor and hideIfVisible use it to decide whether a fade is needed.
     */
    protected boolean controlsVisible;

    /**
     * While true, the progress refresh loop runs one more tick and then stops rescheduling itself.
     */
    protected boolean userInteracting;

    private boolean autoHide = true;


    protected OnVisibilityChangeListener visibilityListener;

    protected ObjectAnimator fadeAnimator;

    /**
     * Runs on the looper of the thread that builds the view. MSG_UPDATE reschedules itself every
     * getUpdatePlayTime() ms (200 by default), so progress refreshes about five times a second
     * until playback stops or the user interacts.
     */
    protected Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE:
                    hideIfVisible();
                    break;
                case MSG_UPDATE:
                    updateProgress();
                    if (!userInteracting && isPlaying()) {
                        handler.sendEmptyMessageDelayed(MSG_UPDATE, getUpdatePlayTime());
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });


    public AutoHideController(Context context) {
        this(context, null);
    }

    public AutoHideController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoHideController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Listeners are removed before end() so that the fade-out listener does not set the view
     * INVISIBLE while the controller is being torn down.
     */
    private void cancelFade() {
        if (fadeAnimator != null) {
            fadeAnimator.removeAllListeners();
            fadeAnimator.end();
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    public void show() {
        // States 3 and 4, or not playing, keep the controls shown without a timeout
        showFor(state == 3 || state == 4 || !isPlaying() ? 0 : DEFAULT_TIMEOUT_MS);
    }


    /**
     * A timeMs of 0 shows the controls with no hide scheduled. Any pending hide is dropped first,
     * so each call restarts the countdown: showFor(3000) at 1 s and again at 2 s hides the
     * controls at 5 s.
     */
    public void showFor(int timeMs) {
        if (!controlsVisible) {
            updateProgress();
            fadeIn();
        }

        onShown();

        handler.sendEmptyMessage(MSG_UPDATE);
        handler.removeMessages(MSG_HIDE);
        if (autoHide && timeMs != 0) {
            Message msg = handler.obtainMessage(MSG_HIDE);
            handler.sendMessageDelayed(msg, timeMs);
        }
    }

    /**
     * When false, showFor never schedules a hide, whatever timeMs it receives.
     */
    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    protected abstract void onShown();

    public void hideIfVisible() {
        if (controlsVisible) {
            fadeOut();
        }
    }

    /**
     * Does nothing while a fade is still running or when no controller view exists, and in that
     * case controlsVisible stays false.
     */
    protected void fadeIn() {
        if (fadeAnimator == null || !fadeAnimator.isRunning()) {
            if (getMediaController() != null) {
                controlsVisible = true;
                getMediaController().setVisibility(View.VISIBLE);
                fadeAnimator = ObjectAnimator.ofFloat(getMediaController(), "alpha", 1F);
                fadeAnimator.setDuration(FADE_DURATION);
                fadeAnimator.start();
            }
        }

    }

    /**
     * Skipped while another fade is running. The view keeps its layout space because it ends
     * INVISIBLE rather than GONE.
     */
    protected void fadeOut() {
        if (fadeAnimator == null || !fadeAnimator.isRunning()) {
            controlsVisible = false;
            fadeAnimator = ObjectAnimator.ofFloat(getMediaController(), "alpha", 0.0f);
            fadeAnimator.setDuration(FADE_DURATION);
            fadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    getMediaController().setVisibility(View.INVISIBLE);
                }
            });
            fadeAnimator.start();
        }
    }

    protected abstract void updateProgress();

    protected abstract boolean isPlaying();

    protected abstract View getMediaController();

    protected int getUpdatePlayTime() {
        return UPDATE_PLAY_TIME;
    }

    /**
     * Removes every pending hide and update message so that no handler callback touches the view
     * after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        cancelFade();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    public void setOnControllerVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.visibilityListener = listener;
    }
}
