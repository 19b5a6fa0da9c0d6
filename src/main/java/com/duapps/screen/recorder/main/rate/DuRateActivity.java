/*
 * Shows the rate-the-app prompt as a dialog hosted by this activity. initViews builds the dialog,
 * wires the close and rate buttons, and starts a sequence in which a hand moves up and to the
 * left, then the five stars light one by one while the hand moves back and hides. Dismissing the
 * dialog by any route finishes the activity. The rate button opens the Play Store listing, adds 3
 * to the Rgdt counter in AppSettings and reports a rate click; any other dismissal reports a
 * close.
 */
package com.duapps.screen.recorder.main.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.briromex.base.AppSettings;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.screen.recorder.main.rate.like.LikeButton;
import com.duapps.screen.recorder.ui.FontTextView;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.duapps.screen.recorder.utils.RecorderException;

public class DuRateActivity extends BaseActivity implements View.OnClickListener{
    private ImageView closeButton;
    private FontTextView messageView;
    private LikeButton starOne;
    private LikeButton starTwo;
    private LikeButton starThree;
    private LikeButton starFour;
    private LikeButton starFive;
    private ImageView handView;
    private View rateButton;
    /**
     * Pixel distance, read from a dimension resource, that the hand travels along each axis.
     */
    private long
            handMoveDistance;
    private Dialog rateDialog;
    /**
     * Set by the rate button so the dismiss listener does not also report a close.
     */
    private boolean rated;
    /**
     * Rgdt is the same count that RateGuideManager compares with 3, so adding 3 lifts any count of
     * 0 or more to at least 3 and stops later prompts.
     */
    private void addRateCount(int count) {
        AppSettings.setRgdt(AppSettings.getRgdt() + count);
    }

    @Override
    protected void initViews() {
        showRateDialog();
    }

    @Override
    protected void onPostInit() {

    }

    private void showRateDialog(){
        // Read before either animation is created, since both use it.
        handMoveDistance = getResources().getDimensionPixelSize(R.dimen.durec_rate_hand_move_distance);
        rateDialog = new Dialog(this, R.style.DurecTheme_CustomDialog);
        rateDialog.setContentView(R.layout.durec_rate_layout);
        closeButton = (ImageView) rateDialog.findViewById(R.id.durec_rate_close);
        closeButton.setOnClickListener(this);

        messageView = (FontTextView) rateDialog.findViewById(R.id.durec_rate_msg);
        messageView.setText(getString(R.string.durec_rate_dialog_msg, getString(com.baidu.crabsdk.R.string.app_name)));

        starOne = (LikeButton) rateDialog.findViewById(R.id.durec_rate_star_one);
        starTwo = (LikeButton) rateDialog.findViewById(R.id.durec_rate_star_two);
        starThree = (LikeButton) rateDialog.findViewById(R.id.durec_rate_star_three);
        starFour = (LikeButton) rateDialog.findViewById(R.id.durec_rate_star_four);
        starFive = (LikeButton) rateDialog.findViewById(R.id.durec_rate_star_five);
        handView = (ImageView) rateDialog.findViewById(R.id.durec_rate_hand);
        rateButton = rateDialog.findViewById(R.id.durec_rate_btn);
        rateButton.setOnClickListener(this);
        // Touching outside cancels the dialog, which also runs the dismiss listener below.
        rateDialog.setCanceledOnTouchOutside(true);
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Close button, back press, outside touch and the rate button all end here, so the
                // activity never outlives the dialog.
                finish();
                if (!rated) {
                    trackRateDismiss();
                }
            }
        });
        rateDialog.show();

        animateHandIn();
    }

    private void animateHandIn() {
        // Handler() binds to the calling thread's looper, here the UI thread. The hand starts 100
        // ms later and moves to (-d, -d) over 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator translationX = ObjectAnimator.ofFloat(handView, View.TRANSLATION_X, 0, -handMoveDistance);
                ObjectAnimator translationY = ObjectAnimator.ofFloat(handView, View.TRANSLATION_Y, 0, -handMoveDistance);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(translationX, translationY);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        animateStars();
                    }
                });
                animatorSet.setDuration(500);
                animatorSet.start();
            }
        }, 100);
    }

    private void animateStars() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs 200 ms after the hand arrives; the stars then light at 0, 100, 200,
                // 300 and 400 ms while the hand returns over 500 ms.
                lightStarDelayed(starOne, 0);
                lightStarDelayed(starTwo, 100);
                lightStarDelayed(starThree, 200);
                lightStarDelayed(starFour, 300);
                lightStarDelayed(starFive, 400);

                ObjectAnimator translationX = ObjectAnimator.ofFloat(handView, View.TRANSLATION_X, -handMoveDistance, 0);
                ObjectAnimator translationY = ObjectAnimator.ofFloat(handView, View.TRANSLATION_Y, -handMoveDistance, 0);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(translationX, translationY);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The hand is hidden once it is back at its starting place.
                                handView.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                animatorSet.setDuration(500);
                animatorSet.start();
            }
        }, 200);
    }

    private void lightStarDelayed(final LikeButton button, int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setLiked(true);
            }
        }, delay);
    }

    private void openMarket() {
        try {
            // The market URI opens this package's store page; if AppInstallUtils throws
            // RecorderException, a toast formatted with "Google Play" is shown instead.
            AppInstallUtils.openUrl(this, "market://details?id=" + getPackageName());
        } catch (RecorderException e) {
            ToastHelper.showToast(getString(R.string.durec_no_browser_app, "Google Play"));
        }
    }

    private void dismissDialog() {
        // Skips dialogs that were never created or are already closed.
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
    }

    private void trackRateClick() {
        UsageReporter.reportRateDialog();
    }

    private void trackRateDismiss() {
        UsageReporter.reportRateClose();
    }

    @Override
    public String getActivityAlias() {
        return "评分引导弹窗";
    }

    @Override
    public void onBackPressed() {
        // Dismissing first runs the dismiss listener, which finishes the activity and reports a
        // close, before the default back handling.
        dismissDialog();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismissDialog();
        } else if (v == rateButton) {
            // rated is set before dismissDialog so that the dismiss listener skips the close
            // report.
            rated = true;
            openMarket();
            dismissDialog();
            addRateCount(3);
            trackRateClick();
        }
    }
}
