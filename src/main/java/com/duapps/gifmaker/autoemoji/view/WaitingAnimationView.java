/*
 * Bobs a face view inside an inflated layout on an endless two-second cycle that ends with a short
 * rest. A ValueAnimator runs a custom interpolator that turns the linear fraction into one sine
 * period. The update listener blends a fixed base position toward one of two keyframes, chosen by
 * the sign of that value. The repeat listener swaps keyframe sets, so consecutive cycles take
 * mirrored paths. Positions are fractions of the view's size, which onSizeChanged records, so
 * movement is only scaled correctly once layout has run.
 */
package com.duapps.gifmaker.autoemoji.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.duapps.gif.emoji.gifmaker.R;

public class WaitingAnimationView extends FrameLayout {
    /**
     * Fractions of width and height; the face sits here whenever the interpolated value is zero.
     */
    private static final float[] BASE_POSITION = {0.35f, 0.2f};
    private static final float[] KEYFRAMES_A_FIRST = {0.41f, 0.12727273f};
    private static final float[] KEYFRAMES_A_SECOND = {0.29f, 0.27272728f};
    /**
     * Index 0 is the target for positive values and index 1 for negative ones; set B swaps the y
     * targets of set A, so alternating cycles trace mirrored paths.
     */
    private static final float[][] FRAMES_A = {KEYFRAMES_A_FIRST, KEYFRAMES_A_SECOND};
    private static final float[] KEYFRAMES_B_FIRST = {0.41f, 0.27272728f};
    private static final float[] KEYFRAMES_B_SECOND = {0.29f, 0.12727273f};
    private static final float[][] FRAMES_B = {KEYFRAMES_B_FIRST, KEYFRAMES_B_SECOND};

    private ValueAnimator animator;
    private View faceView;
    private int viewWidth;
    private int viewHeight;
    /**
     * Read by the update listener and flipped only on repeat, so each full cycle uses a single
     * set.
     */
    private float[][] currentFrames = FRAMES_A;

    public WaitingAnimationView(Context context) {
        this(context, null);
    }

    public WaitingAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaitingAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        inflate(context, R.layout.dugif_waiting_send_view_layout, this);
        faceView = findViewById(R.id.face_content);
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(2000);
        animator.setInterpolator(new Interpolator(){
            @Override
            public float getInterpolation(float input) {
                // 3/(1+3) = 0.75, so the wave fills the first 1500 ms of each 2000 ms cycle and
                // the last 500 ms returns 0, holding the face at the base position.
                double duration = 3f / (1 + 3f);
                if (input <= duration) {
                    // Maps 0..0.75 onto one full sine period: input 0.1875 gives sin(π/2) = 1, the
                    // peak toward frame 0, and input 0.5625 gives -1, the peak toward frame 1.
                    return (float) Math.sin(input / duration * Math.PI * 2);
                } else {
                    return 0f;
                }
            }
        });

        animator.addListener(new Animator.AnimatorListener(){

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // The swap happens while the value is 0 and the face is at base, so changing sets
                // causes no visible jump.
                if (currentFrames == FRAMES_A) {
                    currentFrames = FRAMES_B;
                } else {
                    currentFrames = FRAMES_A;
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                final float x;
                final float y;
                // Value is the blend weight: with set A, 1 gives x 0.41 and y 0.127, while 0 lands
                // exactly on the base position in either branch.
                if (value >= 0) {
                    float[] currentKeyFrames = currentFrames[0];
                    x = (1 - value) * BASE_POSITION[0] + currentKeyFrames[0] * value;
                    y = (1 - value) * BASE_POSITION[1] + currentKeyFrames[1] * value;
                } else {
                    // Negating makes the weight positive again, so the same blend formula moves
                    // toward frame 1.
                    value = -value;
                    float[] currentKeyFrames = currentFrames[1];
                    x = (1 - value) * BASE_POSITION[0] + currentKeyFrames[0] * value;
                    y = (1 - value) * BASE_POSITION[1] + currentKeyFrames[1] * value;
                }
                // The move is deferred to the view's message queue; the fractions are scaled by
                // whatever size is stored when the runnable runs.
                faceView.post(new Runnable() {
                    @Override
                    public void run() {
                        faceView.setX(x * viewWidth);
                        faceView.setY(y * viewHeight);
                    }
                });
            }
        });
    }

    public void start() {
        animator.start();
    }

    public void stop() {
        animator.end();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Only y is reset here; x stays where the layout or the last update left it until the
        // animation moves it.
        faceView.setY(BASE_POSITION[1] * viewHeight);
    }
}
