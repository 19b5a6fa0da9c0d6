/*
 * Shows a dialog explaining the draw-over-other-apps permission, then opens the system overlay
 * settings with request code 12 once the dialog is dismissed. onActivityResult checks the
 * permission, enables the GIF float if it was granted, and finishes the activity in every case.
 * Dialog visibility is saved across recreation, so the prompt reappears only if it was open.
 * onDestroy detaches the dismiss listener before dismissing, so tearing the activity down does not
 * launch settings.
 */
package com.duapps.screen.recorder.main.gif;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.utils.DeviceUtils;

public class RequestDrawOverlayPermissionActivity extends BaseActivity {

    private Dialog mDialog;

    public static void start(Context context) {
        Intent intent = new Intent(context, RequestDrawOverlayPermissionActivity.class);
        // The new-task flag lets callers start this from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void showOverlayDialog(final Context context) {
        final Dialog dialog = new Dialog(this,
                R.style.DurecTheme_CustomDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.dugif_draw_overlay_dialog, null);
        TextView msgView = (TextView) view.findViewById(R.id.msg);
        // MIUI devices get a different message; both messages embed the app name.
        if (DeviceUtils.isMiui()) {
            msgView.setText(getString(R.string.dugif_gifrecorder_floating_window_request_permission, getString(com.baidu.crabsdk.R.string.app_name)));
        } else {
            msgView.setText(getString(R.string.durec_request_draw_overlay_permission_new_tip, getString(com.baidu.crabsdk.R.string.app_name)));
        }

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageReporter.reportAccessWindowClick();
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Dismissal is the single route to the settings screen: the OK button and an outside touch
        // both end here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                UsageReporter.reportRecordDevice("draw_overlay_prompt_dismiss");
                try {
                    DeviceUtils.startOverlayPermissionSettings(RequestDrawOverlayPermissionActivity.this,
                            12, getPackageName());
                } catch (ActivityNotFoundException e) {
                    UsageReporter.reportRecordDevice("not_found_permission_activity");
                    finish();
                }
            }
        });
        mDialog = dialog;
        dialog.show();
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void onPostInit() {
    }

    @Override
    public String getActivityAlias() {
        return "requestDrawOverlayPermissionActivity";
    }

    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            // The grant is read back from the system rather than taken from resultCode.
            boolean granted = DeviceUtils.canDrawOverlays(getApplicationContext());
            if (granted) {
                UsageReporter.reportRecordDevice("get_draw_overlay_permission");
                GifFloatManager.enableGifFloat(this);
            }
        }
        // Reached for any request code, so the activity never outlives the settings round trip.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prompt is shown on first creation, and again on recreation only if it was showing.
        if (savedInstanceState == null || savedInstanceState.getBoolean("dialog_showing")) {
            showOverlayDialog(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores false when the dialog was never created or has already been dismissed.
        outState.putBoolean("dialog_showing", mDialog != null && mDialog.isShowing());
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            // Clearing the listener first keeps this dismissal from firing onDismiss and opening
            // settings while the activity is being destroyed.
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
