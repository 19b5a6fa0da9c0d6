/*
 * Obtains screen-capture permission through MediaProjection and reports the outcome by local
 * broadcast. An intent extra decides the path. One path shows a guide dialog with an animated
 * hand, and dismissing that dialog launches the system capture request. The other path launches
 * the request at once. onActivityResult stores the result and finishes. finish, onDestroy and the
 * PermissionHelper callback all funnel into finishOnce, which reports at most once and stays
 * silent on a failed or cancelled outcome while the screen is off.
 */
package com.duapps.screen.recorder.main.recorder.permission;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldato.base.device.DeviceInfo;
import com.briromex.base.log.Logger;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.duapps.screen.recorder.utils.PermissionHelper;

/**
 * Activity for checking permissions to record screen. Android 5.0 or higher.
 */
public class DuRecordPermissionPromptActivity extends BaseActivity {

    private final static String TAG = "DuRecordPermissionPromptActivity";

    /**
     * Latch that keeps finishOnce from reporting more than once.
     */
    private boolean finished = false;
    /**
     * When PermissionHelper fires under the "permission" key, the activity reports and finishes
     * through finishOnce.
     */
    private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public boolean onTrigger() {
            finishOnce();
            return true;
        }
    };

    private ImageView checkIcon;
    private ImageView handIcon;
    private TextView startNowText;
    private Dialog dialog;

    private AnimatorSet moveAnimator;
    private AnimatorSet highlightAnimator;

    /**
     * Kept current by screenReceiver; finishOnce skips the failure toast and broadcast while the
     * screen is off.
     */
    private boolean screenOn = true;
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "onReceive");
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;
            }
        }
    };
    private boolean showPreDialog;

    /**
     * Defaults mean that, if no capture result arrives, finishOnce treats the outcome as a
     * failure.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private Intent resultData = null;

    /**
     * 通过本地广播发送录屏授权结果
     */
    private void sendResult(int resultCode, Intent data) {
        // The receiver reads the extras "data" and "result_code"; data is null on failure.
        Intent intent = new Intent();
        intent.setAction("com.duapps.screen.recorder.SCREEN_RECORD_PERMISSION");
        intent.putExtra("data", data);
        intent.putExtra("result_code", resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 使用外部的showPreDialog标识，初始化正确的环境
     */
    @Override
    protected void onPreInit() {
        super.onPreInit();
        Intent intent = getIntent();
        showPreDialog = intent.getBooleanExtra("need_show_pre_dialog", false);
    }

    @Override
    protected void initViews() {
        // Without the guide dialog the system request starts immediately; with it, the request
        // starts only when the dialog is dismissed.
        if (showPreDialog) {
            showPromptDialog();
        } else {
            requestProjection();
        }
    }

    @Override
    protected void onPostInit() {
        // 注册Receiver，配置优先级
        IntentFilter screenFilter = new IntentFilter();
        // The screen receiver is unregistered in onDestroy. The PermissionHelper registration is
        // removed in onActivityResult.
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(screenReceiver, screenFilter);

        PermissionHelper.register(this, "permission", permissionCallback);
    }

    /**
     * 录屏授权的预授权activity
     */
    @Override
    public String getActivityAlias() {
        return "录屏权限申请界面";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");
        PermissionHelper.unregister(this, "permission");
        // Request code 1 matches requestProjection. Any other code finishes without storing a
        // result, so the failure path is taken.
        if (requestCode == 1) {
            this.resultCode = resultCode;
            this.resultData = data;

            // Success needs both RESULT_OK and non-null data; anything else is reported as a
            // failure.
            if (this.resultCode == Activity.RESULT_OK && this.resultData != null) {
                UsageReporter.reportAuthorizationResult("result_success");
            } else {
                UsageReporter.reportAuthorizationResult("result_failed");
            }
        }

        finish();
    }

    /**
     * Empty, so Back cannot leave; the activity ends only through a capture result, the failure
     * dialog or a PermissionHelper trigger.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismissing also triggers the dialog's listener, so rotating the screen skips the guide
        // and goes straight to the system request.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // finishOnce here covers destruction without a prior finish call; the receiver is
        // unregistered only after reporting.
        SystemUICrashChecker.checkCrash(this);
        finishOnce();
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    private void finishOnce() {
        if (finished) {
            return;
        }
        finished = true;

        // Success broadcasts the data. A failure or cancellation with the screen on shows a toast
        // and broadcasts a cancel. With the screen off, nothing is sent, and the latch still
        // blocks later attempts.
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            sendResult(Activity.RESULT_OK, resultData);
            finish();
        } else {
            if (screenOn) {
                ToastHelper.showLongToast(this, R.string.durec_no_permission_tip);
                sendResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        }
    }


    @Override
    public void finish() {
        // finishOnce calls finish again, but the latch is already set by then, so the nested call
        // stops after one level.
        super.finish();
        Logger.debug(TAG, "finish");
        finishOnce();
    }

    private void animateHand(final View view, final float startX, final float startY, final float endX, final float endY) {
        // After 100 ms the hand moves to the checkbox over 800 ms. It then switches to the checked
        // icon and chains into the move toward the start-now text.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animOne = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                        startX, endX);
                ObjectAnimator animTwo = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                        startY, endY);
                moveAnimator = new AnimatorSet();
                moveAnimator.playTogether(animOne, animTwo);
                moveAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        checkIcon.setImageResource(R.drawable.durec_permission_prompt_check_icon);

                        // 获取 startNowText 目标坐标
                        int[] targetLocation = new int[2];
                        int[] handLocation = new int[2];
                        getLocation(startNowText, targetLocation);
                        getLocation(handIcon, handLocation);

                        int targetWidth = startNowText.getWidth();
                        int targetHeight = startNowText.getHeight();

                        float textStartX = handIcon.getTranslationX();
                        float textStartY = handIcon.getTranslationY();
                        // Screen positions already include translation, so adding the current
                        // translation converts the gap into translation space. With text at x=400,
                        // hand at x=250, translation 60 and width 200: 400-250+60+100=310 (the
                        // text's horizontal centre). The y target is one third of the way down.
                        float textEndX = targetLocation[0] - handLocation[0] + textStartX + targetWidth / 2;
                        float textEndY = targetLocation[1] - handLocation[1] + textStartY + targetHeight / 3;
                        animateTextHighlight(handIcon, textStartX, textStartY, textEndX, textEndY);
                    }
                });
                moveAnimator.setDuration(800);
                moveAnimator.start();
            }
        }, 100);
    }

    private void getLocation(View v, int[] location) {
        v.getLocationOnScreen(location);
    }

    private void animateTextHighlight(final View view, final float startX, final float startY, final float endX, final float endY) {
        // After 200 ms a 1500 ms move runs, and at its end the text is marked selected to
        // highlight it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animOne = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                        startX, endX);
                ObjectAnimator animTwo = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                        startY, endY);
                highlightAnimator = new AnimatorSet();
                highlightAnimator.playTogether(animOne, animTwo);
                highlightAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startNowText.setSelected(true);
                        super.onAnimationEnd(animation);
                    }
                });
                highlightAnimator.setDuration(1500);
                highlightAnimator.start();
            }
        }, 200);
    }

    private void showPromptDialog() {
        final View view = createDialogView();
        dialog = new Dialog(DuRecordPermissionPromptActivity.this, R.style.DurecTheme_CustomDialog);
        int width = getResources().getDimensionPixelOffset(R.dimen.dugif_rec_result_dialog_width);
        Point displaySize = DeviceUtils.getDisplaySize(this);
        // Landscape, where width exceeds height, uses the wider dialog dimension.
        if (displaySize.x > displaySize.y) {
            width = getResources().getDimensionPixelOffset(R.dimen.dugif_rec_result_dialog_width_horizon);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(view, params);
        dialog.setCanceledOnTouchOutside(true);
        // Every dismissal (OK, outside touch or rotation) records the start time that
        // SystemUICrashChecker inspects in onDestroy. It then requests projection and stops the
        // guide animation.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SystemUICrashChecker.recordStartTime();
                requestProjection();
                cancelAnimations();
            }
        });
        dialog.show();

        UsageReporter.reportAuthorizationShow();
    }

    private View createDialogView() {
        final View view = View.inflate(DuRecordPermissionPromptActivity.this, R.layout.durec_permission_dialog_layout, null);
        TextView msg = (TextView) view.findViewById(R.id.durec_permission_prompt_msg);
        // The message is HTML with the app name substituted in.
        msg.setText(Html.fromHtml(getString(R.string.durec_permission_prompt_msg,
                getString(com.baidu.crabsdk.R.string.app_name))));
        checkIcon = (ImageView) view.findViewById(R.id.durec_permission_prompt_checkbox);
        startNowText = (TextView) view.findViewById(R.id.durec_permission_prompt_start_now);
        handIcon = (ImageView) view.findViewById(R.id.durec_permission_prompt_hand);
        TextView button = (TextView) view.findViewById(R.id.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageReporter.reportAuthorizationClick();
                dialog.dismiss();
            }
        });

        // Positions are read only after the first layout, when they are valid; the listener then
        // removes itself so the hand animation starts once. The target is the checkbox centre,
        // worked out as in animateHand.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 获取 checkIcon 目标坐标
                int[] targetLocation = new int[2];
                int[] handLocation = new int[2];
                getLocation(checkIcon, targetLocation);
                getLocation(handIcon, handLocation);

                int targetWidth = checkIcon.getWidth();
                int targetHeight = checkIcon.getHeight();

                float textStartX = handIcon.getTranslationX();
                float textStartY = handIcon.getTranslationY();
                float textEndX = targetLocation[0] - handLocation[0] + textStartX + targetWidth / 2;
                float textEndY = targetLocation[1] - handLocation[1] + textStartY + targetHeight / 2;

                animateHand(handIcon, textStartX, textStartY, textEndX, textEndY);
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return view;
    }

    private void cancelAnimations() {
        if (moveAnimator != null) {
            // Listeners are removed before end(), because end() would otherwise fire
            // onAnimationEnd and start the next step or change the icon.
            moveAnimator.removeAllListeners();
            moveAnimator.end();
            moveAnimator.cancel();
        }
        if (highlightAnimator != null) {
            highlightAnimator.removeAllListeners();
            highlightAnimator.end();
            highlightAnimator.cancel();
        }
    }

    @TargetApi(21)
    private void requestProjection() {
        // Start the projection dialog to request permission
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // If no activity can handle the capture intent, the failure dialog is shown instead,
            // and its dismissal finishes the activity.
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1);
        } catch (ActivityNotFoundException e) {
            String tmp = "";
            try {
                tmp = Build.DISPLAY + "_";
            } catch (Exception e1) {
                Logger.logError(TAG, "Failed to get the hw info.", e1);
            }
            String devInfo = tmp + DeviceInfo.getDeviceModel(this) + "_" + DeviceInfo.getOsVersion(this);
            showFailureDialog();
        }
    }

    private void showFailureDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView icon = (ImageView) view.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        View emojiTitle = view.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        TextView disMsg = (TextView) view.findViewById(R.id.emoji_message);
        disMsg.setText(R.string.durec_unable_to_obtain_permission_prompt);
        // OK and cancel both dismiss, and dismissal finishes the activity. With no result stored,
        // finishOnce reports a failure.
        new BaseDialog.DialogBuilder(this).setCancelable(true).setView(view).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        }).setPositiveButton(R.string.dugif_common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

}
