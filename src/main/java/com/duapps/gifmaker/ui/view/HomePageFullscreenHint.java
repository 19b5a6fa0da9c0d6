/*
 * A full-screen guide overlay. To show it, a rope view slides down from 640dp above its laid-out
 * place while a black mask fades in, and then a start button fades in. Hiding reverses this.
 * resetAnimators must run before each play call, because it creates both ValueAnimators and puts
 * the rope and the start button back in their starting state. Both animators drive the same
 * update, where value 1 means fully hidden and 0 means fully shown. Taps on the start button or
 * the card report which one was tapped and call onStart, and the skip button calls onSkip.
 */
package com.duapps.gifmaker.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.gifmaker.util.ViewUtils;
import com.briromex.base.thread.BackgroundExecutor;

public class HomePageFullscreenHint extends FrameLayout {
    /**
     * May be null; every click handler checks it before calling.
     */
    private OnActionListener listener;

    private final ColorDrawable maskDrawable;
    private final View hintCard;
    private final View ropeView;
    private final View startButton;
    private final View skipButton;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;

    public HomePageFullscreenHint(Context context) {
        this(context, null);
    }

    public HomePageFullscreenHint(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomePageFullscreenHint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(R.layout.view_home_page_fullscreen_hint, this);
        // An empty listener makes the overlay clickable, so it consumes taps that would otherwise
        // reach views beneath it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        OnClickListener startClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch only picks the label to report; both ids then go on to onStart.
                switch (v.getId()) {
                    case R.id.start_btn:
                        UsageReporter.reportGuideCardClick("button");
                        break;
                    case R.id.hint_card:
                        UsageReporter.reportGuideCardClick("image");
                        break;
                }
                if (listener != null) {
                    listener.onStart();
                }
            }
        };
        startButton = findViewById(R.id.start_btn);
        startButton.setOnClickListener(startClickListener);
        hintCard = findViewById(R.id.hint_card);
        hintCard.setOnClickListener(startClickListener);
        skipButton = findViewById(R.id.skip_btn);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSkip();
                }
            }
        });
        ropeView = findViewById(R.id.rope);
        // Opaque black, with its alpha set on every animation frame, so the mask's darkness
        // follows the animated value.
        maskDrawable = new ColorDrawable();
        maskDrawable.setColor(0xFF000000);
    }

    public void resetAnimators() {
        ViewUtils.setTopMargin(ropeView, -ViewUtils.dpToPx(640f));
        startButton.setVisibility(View.GONE);
        // The show animator runs from 1 to 0 over 400 ms and slows down at the end. The hide
        // animator runs from 0 to 1 over 200 ms and speeds up. Play calls add listeners to
        // whichever animators exist, so creating fresh ones here is what stops listeners from
        // piling up across runs.
        showAnimator = ValueAnimator.ofFloat(1f, 0f);
        showAnimator.setDuration(400);
        showAnimator.setRepeatCount(0);
        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.removeAllUpdateListeners();
        showAnimator.removeAllListeners();

        hideAnimator = ValueAnimator.ofFloat(0f, 1f);
        hideAnimator.setDuration(200);
        hideAnimator.setRepeatCount(0);
        hideAnimator.setInterpolator(new AccelerateInterpolator());
        hideAnimator.removeAllUpdateListeners();
        hideAnimator.removeAllListeners();
    }

    public void playShowAnimation(final Runnable onEnd) {
        setVisibility(VISIBLE);
        skipButton.setVisibility(View.VISIBLE);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Float value = (Float) animation.getAnimatedValue();
                ropeView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The top margin is -640dp times the value: at 1 the rope is fully above
                        // its place, and at 0 it sits in its laid-out position.
                        ViewUtils.setTopMargin(ropeView, (int) (-ViewUtils.dpToPx(640f) * value));
                        // Alpha is (1 - value) × 0.6 × 256. A value of 1 gives 0 (clear), 0.5
                        // gives 76, and 0 gives 153, about 60% black.
                        maskDrawable.setAlpha((int) ((1f - value) * 0.6f * 256));
                        setBackground(maskDrawable);
                    }
                });
            }
        });
        showAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the rope has settled, the start button fades in over 100 ms. onEnd runs
                // right after that fade starts, not after it finishes.
                final AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
                aa.setDuration(100);
                aa.setRepeatCount(0);
                BackgroundExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startButton.setVisibility(View.VISIBLE);
                        startButton.startAnimation(aa);
                        if (onEnd != null) {
                            onEnd.run();
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showAnimator.start();
    }

    /**
     * Posts onEnd on hintCard's queue to run 100 ms later; no animation is involved.
     */
    public void runAfterDelay(Runnable onEnd) {
        hintCard.postDelayed(onEnd, 100);
    }

    /**
     * The skip button hides at once and the start button fades out over 50 ms. When the fade ends,
     * the start button becomes GONE and hideAnimator starts, which lifts the rope and clears the
     * mask. At the end the overlay becomes GONE and onEnd runs. The fade ends on a later frame, so
     * the listeners added below are in place before hideAnimator starts.
     */
    public void playHideAnimation(final Runnable onEnd) {
        final AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(50);
        aa.setRepeatCount(0);
        skipButton.setVisibility(View.GONE);
        startButton.startAnimation(aa);
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startButton.setVisibility(View.GONE);
                hideAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Float value = (Float) animation.getAnimatedValue();
                ropeView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Here the value rises from 0 to 1, so the margin goes from 0 to -640dp
                        // and the alpha from 153 to 0.
                        ViewUtils.setTopMargin(ropeView, (int) (-ViewUtils.dpToPx(640f) * value));
                        maskDrawable.setAlpha((int) ((1f - value) * 0.6f * 256));
                        setBackground(maskDrawable);
                    }
                });
            }
        });
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onEnd runs only after the overlay is already GONE.
                setVisibility(GONE);
                if (onEnd != null) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public interface OnActionListener {
        void onStart();

        void onSkip();
    }
}
