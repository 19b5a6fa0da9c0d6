/*
 * Full-screen splash that shows a notification image as its background, with an optional action
 * button, a skip control and an optional countdown. The host sets the intent and the dismiss
 * callback, then calls setNotifyItem or setNotifyItemWithCountDown. showItem fills in the content,
 * can run a once-per-second timer text and a progress bar animation, and always schedules a
 * timeout for the display duration. Every exit goes through dismiss, which clears pending handler
 * messages and passes a code to the callback: 1 action succeeded, 2 skipped, 3 timed out or no
 * item, 4 action failed. The intent must be set before the item, because its tool type decides how
 * the button is shown.
 */
package com.daldato.notify.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldato.core.notify.AppContext;
import com.daldato.core.notify.AppContext.NotifyAction;
import com.daldato.core.notify.model.NotifyItem;
import com.daldato.notify.ui.UiResources;

public class SplashContainerView extends RelativeLayout {
    private NotifyItem notifyItem;

    private View buttonLayer;
    private TextView timerText;
    private TextView skipText;

    private DismissCallback dismissCallback;
    private ProgressBar progressBar;

    /**
     * Whole seconds taken from the display duration; stays -1 until an item is shown.
     */
    private int countDownSeconds = -1;
    /**
     * Ticks handled so far; the timer text shows countDownSeconds minus this value.
     */
    private int elapsedSeconds = 0;

    private ShareButtonLayout shareButtonLayout;
    private Button okButton;
    private Intent notifyIntent;

    /**
     * Built with the default constructor, so it dispatches on the looper of the thread that
     * creates the view. Message 1 is a one-second countdown tick and message 2 is the timeout that
     * dismisses with code 3.
     */
    private Handler countDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                // With a 3000 ms duration countDownSeconds is 3, so ticks at about 0, 1, 2 and 3
                // seconds show 3, 2, 1 and 0. After the fourth tick elapsedSeconds is 4, and
                // message 2 is sent at once.
                String timeText =
                        getContext().getResources().getString(UiResources.StringIds.splash_timer_tips,
                                countDownSeconds - elapsedSeconds);
                timerText.setText(timeText);
                elapsedSeconds += 1;
                // Pending ticks are dropped before the next one is scheduled, so only one tick
                // chain runs.
                countDownHandler.removeMessages(1);
                if (elapsedSeconds <= countDownSeconds) {
                    countDownHandler.sendEmptyMessageDelayed(1, 1000);
                } else if (elapsedSeconds > countDownSeconds) {
                    countDownHandler.sendEmptyMessage(2);
                }
            } else if (2 == msg.what) {
                // Both the timeout from showItem and the one sent after the last tick can arrive;
                // the first calls dismiss, which removes the other.
                dismiss(3);
            }
        }
    };

    public SplashContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashContainerView(Context context) {
        super(context);
    }

    /**
     * Clears every pending message and resets the tick count first, so a new item does not inherit
     * the previous item's timers.
     */
    private void showItem(NotifyItem item, boolean timerSupported) {
        countDownHandler.removeCallbacksAndMessages(null);
        elapsedSeconds = 0;
        notifyItem = item;
        if (notifyItem != null) {
            applyNotifyContent();
            // Integer division: 2500 ms gives 2, and anything under 1000 ms gives 0, which hides
            // the timer and progress bar but still dismisses after the full duration.
            countDownSeconds = notifyItem.display.duration / 1000;
            if (countDownSeconds > 0 && timerSupported) {
                timerText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(VISIBLE);
                progressBar.setMax(100);
                // The first tick is sent immediately so the full count appears at once.
                countDownHandler.sendEmptyMessage(1);
                Animation animation = new ProgressAnimation(progressBar);
                animation.setDuration(notifyItem.display.duration);
                animation.setInterpolator(new LinearInterpolator());
                progressBar.startAnimation(animation);
            } else {
                timerText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
            // Scheduled whether or not the timer is shown, so an item is dismissed with code 3
            // after its duration unless a click dismisses it first.
            countDownHandler.sendEmptyMessageDelayed(2, notifyItem.display.duration);
        } else {
            // A null item ends the splash at once with the timeout code.
            dismiss(3);
        }
    }

    /**
     * True only for the three listed "tooltype" extras, and used only to upper-case the button
     * text.
     */
    private boolean hasValidToolType() {
        boolean result = false;
        if (notifyIntent != null) {
            String toolType = notifyIntent.getStringExtra("tooltype");
            result = "gp".equals(toolType) || "non_gp".equals(toolType) || "non_act".equals(toolType);
        }
        return result;
    }

    /**
     * A "non_act" tool type hides the button layer entirely in applyNotifyContent.
     */
    private boolean isNonActToolType() {
        boolean result = false;
        if (notifyIntent != null) {
            String toolType = notifyIntent.getStringExtra("tooltype");
            result = "non_act".equals(toolType);
        }
        return result;
    }

    /**
     * Decodes the local image file at full size, with no sampling, and uses it as this view's own
     * background.
     */
    private void loadBackground() {
        String picPath = AppContext.getLocalPath(notifyItem.image.getUrl(), notifyItem.id);
        Bitmap bmp = BitmapFactory.decodeFile(picPath);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bmp);
        setBackgroundDrawable(bitmapDrawable);
    }

    /**
     * The button layer is shown only when the item has a button, the tool type is not "non_act"
     * and the text is non-empty; the text colour is applied only in that case.
     */
    private void applyNotifyContent() {
        shareButtonLayout.bindNotifyItem(notifyItem);
        if (notifyItem.display.button != null && !isNonActToolType()) {
            String bt = notifyItem.display.button.text;
            int bc = notifyItem.display.button.textColor;
            if (!TextUtils.isEmpty(bt)) {
                buttonLayer.setVisibility(VISIBLE);
                if (hasValidToolType()) {
                    okButton.setText(bt.toUpperCase());
                } else {
                    okButton.setText(bt);
                }
                okButton.setTextColor(bc);
            } else {
                buttonLayer.setVisibility(View.GONE);
            }
        } else {
            buttonLayer.setVisibility(View.GONE);
        }
        loadBackground();
    }

    /**
     * Removes all handler messages so no tick or timeout fires afterwards, then reports the code
     * to the callback if one is set.
     */
    public void dismiss(int action) {
        countDownHandler.removeCallbacksAndMessages(null);
        if (dismissCallback != null) {
            dismissCallback.onDismiss(action);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        countDownHandler.removeMessages(1);
        elapsedSeconds = 0;
    }

    @Override
    protected void onFinishInflate() {
        shareButtonLayout =
                (ShareButtonLayout) findViewById(UiResources.ViewIds.notify_share_btn_layout);
        ClickListener clickListener = new ClickListener();
        buttonLayer = findViewById(UiResources.ViewIds.button_layer);
        okButton = (Button) findViewById(UiResources.ViewIds.btn_splash_ok);
        okButton.setOnClickListener(clickListener);
        timerText = (TextView) findViewById(UiResources.ViewIds.btn_splash_timer);
        // The timer text gets the listener but matches neither branch of ClickListener, so tapping
        // it does nothing.
        timerText.setOnClickListener(clickListener);
        skipText = (TextView) findViewById(UiResources.ViewIds.btn_splash_skip);
        skipText.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(UiResources.ViewIds.splash_progress);
    }

    public void setDismissCallback(DismissCallback callback) {
        dismissCallback = callback;
    }

    public void setNotifyIntent(Intent intent) {
        notifyIntent = intent;
    }

    public void setNotifyItem(NotifyItem item) {
        showItem(item, false);
    }

    /**
     * Like setNotifyItem, but also shows the countdown text and progress bar when the duration is
     * at least one second.
     */
    public void setNotifyItemWithCountDown(NotifyItem item) {
        showItem(item, true);
    }

    /**
     * INVISIBLE keeps the layout's space reserved, unlike GONE.
     */
    public void setShareBtnmShareButtonLayout(boolean shareBtnEnabled) {
        if (shareBtnEnabled) {
            shareButtonLayout.setVisibility(VISIBLE);
        } else {
            shareButtonLayout.setVisibility(View.INVISIBLE);
        }
    }

    public interface DismissCallback {
        void onDismiss(int action);
    }

    /**
     * Ok reports 1 when the item's action ran and returned true, and 4 when it returned false or
     * no action is registered; skip reports 2.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == UiResources.ViewIds.btn_splash_ok) {
                boolean success = false;
                NotifyAction action = AppContext.getAction(notifyItem.actionType);
                if (action != null) {
                    success = action.perform(notifyItem.id, null);
                }
                if (success) {
                    dismiss(1);
                } else {
                    dismiss(4);
                }
            } else if (v.getId() == UiResources.ViewIds.btn_splash_skip) {
                dismiss(2);
            }
        }
    }

    /**
     * Maps animation progress 0..1 onto 0..100 to match setMax(100). With a linear interpolator
     * and the display duration, a 4000 ms item shows 50 after 2000 ms.
     */
    private static class ProgressAnimation extends Animation {
        private ProgressBar progressBar;

        public ProgressAnimation(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            progressBar.setProgress((int) (100 * interpolatedTime));
        }
    }
}
