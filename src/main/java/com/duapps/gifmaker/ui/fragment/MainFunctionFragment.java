/*
 * Home screen for starting GIF work: up to five tiles start camera capture, a single-video picker,
 * a multi-image picker, a GIF picker or the floating-recorder guidance. Each tap stores its view
 * in clickedView and passes checkPermissions first; when that has to ask the system,
 * onRequestPermissionsResult replays onClick on that view once granted. Picker results come back
 * through onActivityResult by request code and open the video editor in a mode matching the
 * source, after file checks. pendingUsageAccess ties a guide window shown over system settings to
 * its cleanup in onResume.
 */
package com.duapps.gifmaker.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.cache.KeyboardReporter;
import com.duapps.gifmaker.autoemoji.manager.GeneralGIFKeyboardAppManager;
import com.duapps.gifmaker.mediapicker.MediaPicker;
import com.duapps.gifmaker.ui.activity.CaptureActivity;
import com.duapps.gifmaker.ui.activity.GIFFloatWindowGuidance;
import com.duapps.gifmaker.util.AccessibilityUtils;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.gifmaker.permission.PermissionHelper;
import com.duapps.gifmaker.permission.PermissionResultHandler;
import com.duapps.gifmaker.permission.PermissionGuides;
import com.duapps.screen.recorder.main.gif.GifFloatManager;
import com.duapps.screen.recorder.main.recorder.floatwindow.PermissionGuideWindow;
import com.duapps.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.briromex.base.AppSettings;
import com.briromex.base.thread.BackgroundExecutor;

import java.util.ArrayList;

public class MainFunctionFragment extends BaseLayoutFragment implements View.OnClickListener{
    /**
     * Dims a tile to 80% opacity while pressed and restores it on release or cancel; returning
     * false leaves the event unconsumed, so the click listener on the same view still fires.
     */
    private View.OnTouchListener alphaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.8f);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setAlpha(1f);
            }
            return false;
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_function;
    }

    @Override
    public String getPageName() {
        return "GIF 创建主页";
    }

    @Override
    protected void initViews(View root) {
        findView(R.id.gif_camera).setOnClickListener(this);
        findView(R.id.gif_camera).setOnTouchListener(alphaTouchListener);
        findView(R.id.video2gif).setOnClickListener(this);
        findView(R.id.video2gif).setOnTouchListener(alphaTouchListener);
        findView(R.id.image2gif).setOnClickListener(this);
        findView(R.id.image2gif).setOnTouchListener(alphaTouchListener);
        findView(R.id.gif_editor).setOnClickListener(this);
        findView(R.id.gif_editor).setOnTouchListener(alphaTouchListener);
        // The recorder tile is looked up with a null check, so a layout without it is tolerated;
        // below API 21 it is hidden and never gets a click listener, so onClick cannot receive its
        // id.
        View guifView = findView(R.id.gif_recorder);
        if (guifView != null) {
            if (Build.VERSION.SDK_INT < 21) {
                guifView.setVisibility(View.GONE);
            } else {
                guifView.setOnTouchListener(alphaTouchListener);
                guifView.setOnClickListener(this);
                // On narrow screens (width reported by DeviceUtils at most 480) the video and
                // image icons get a fixed 30dp top margin; independently of width, the editor and
                // recorder icons are then pulled up by 20dp from their current margins.
                if (DeviceUtils.getScreenWidth(getContext()) <= 480) {
                    int margin = ViewUtils.dpToPx(30f);
                    ViewUtils.setTopMargin(findView(R.id.video2gif_icon), margin);
                    ViewUtils.setTopMargin(findView(R.id.image2gif_icon), margin);
                }
                ViewUtils.addTopMargin(findView(R.id.gif_editor_icon), -ViewUtils.dpToPx(20f));
                ViewUtils.addTopMargin(findView(R.id.gif_recorder_icon), -ViewUtils.dpToPx(20f));
            }
        }
    }

    /**
     * Last tapped tile, kept so a permission grant can replay the same action; only one is held,
     * so a later tap replaces it before an earlier request returns.
     */
    private View clickedView;
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        clickedView = v;
        // A false result means a dialog or system request was started, or nothing at all on
        // devices matched by isVivo or isOppo; the action then runs only if
        // onRequestPermissionsResult later replays this method.
        if (!checkPermissions(v)) {
            return;
        }
        switch (id) {
            case (R.id.gif_camera):
                UsageReporter.reportIplEvent("gif_camera","1");
                UsageReporter.reportHomepageAction("gif_camera");
                openCamera();
                break;
            case (R.id.video2gif):
                UsageReporter.reportIplEvent("video_gif","1");
                UsageReporter.reportHomepageAction("video_gif");
                pickVideo();
                break;
            case (R.id.image2gif):
                UsageReporter.reportIplEvent("image_gif","1");
                UsageReporter.reportHomepageAction("image_gif");
                pickImage();
                break;
            case (R.id.gif_editor):
                UsageReporter.reportIplEvent("gif_editor","1");
                UsageReporter.reportHomepageAction("gif_editor");
                pickGif();
                break;
            case (R.id.gif_recorder):
                UsageReporter.reportIplEvent("record_gif","1");
                UsageReporter.reportHomepageAction("record_gif");
                openFloatWindowGuidance();
                break;
        }
    }

    private void openCamera() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        startActivity(intent);
    }

    /**
     * The guidance screen is shown only while AppSettings says so, and marking it shown makes
     * later taps enable the floating GIF window directly; in both branches the host activity is
     * finished afterwards.
     */
    private void openFloatWindowGuidance() {
        if (AppSettings.shouldShowFloatWindowGuidance()) {
            GIFFloatWindowGuidance.start(getContext());
            AppSettings.setFloatWindowGuidanceShown();
        } else {
            GifFloatManager.enableGifFloat(GIFMakerApp.getInstance());
        }
        getActivity().finish();
    }

    /**
     * 0xEA must match the case in onActivityResult.
     */
    private void pickVideo() {
        MediaPicker.newBuilder()
                .setDataType(0)
                .setShowCamera(false)
                .setMaxCount(1)
                .start(getActivity(), this, 0xEA);
    }

    /**
     * Up to 100 images. The selection order is kept in the list handed to the editor.
     */
    private void pickImage() {
        // Unlike the video and GIF pickers this one offers a camera entry; its result arrives
        // under 0xEB and goes to handleImageResult.
        MediaPicker.newBuilder()
                .setDataType(1)
                .setMaxCount(100)
                .setShowCamera(true)
                .start(getActivity(), this, 0xEB);
    }

    private void pickGif() {
        // Same data type as the image picker but narrowed by setShowOnlyGif; handleGifResult still
        // routes an .mp4 path to video mode.
        MediaPicker.newBuilder()
                .setDataType(1)
                .setShowOnlyGif(true)
                .setShowCamera(false)
                .setMaxCount(1)
                .start(getActivity(), this, 0xEC);
    }

    /**
     * Set by the delayed runnable in openGifRecorder after the user was sent to accessibility
     * settings; onResume consumes it once when the user comes back.
     */
    private boolean pendingUsageAccess = false;

    @Override
    public void onResume() {
        super.onResume();
        // On return from settings the guide window is dismissed and its shared instance released;
        // a toast reports failure if accessibility is still off, and clearing the flag keeps this
        // from repeating on later resumes.
        if (pendingUsageAccess) {
            PermissionGuideWindow.getInstance(getContext()).dismiss();
            PermissionGuideWindow.getInstance(getContext()).releaseInstance();
            if (!AccessibilityUtils.isAccessibilityEnabled(getContext())) {
                ToastHelper.showToast(getContext(), R.string.dugif_request_accessibility_permission_failed);
            }
            pendingUsageAccess = false;
        }

    }

    private void openGifRecorder() {
        // With accessibility already on, GIFKeyboardSettingsActivity opens directly; otherwise the
        // accessibility settings intent supplied by GeneralGIFKeyboardAppManager is started.
        if (AccessibilityUtils.isAccessibilityEnabled(GIFMakerApp.getInstance())) {
            Intent intent = new Intent(getContext(), GIFKeyboardSettingsActivity.class);
            startActivity(intent);
            UsageReporter.reportEvent("keyboard_details", "enter", null, null);
        } else {
            Intent intent = GeneralGIFKeyboardAppManager.getInstance().getAccessibilitySettingsIntent();
            startActivity(intent);
            if (AppSettings.shouldShowUsageAccessGuide()) {
                // The guide is posted 500 ms later so it comes after the settings screen has been
                // started; getContext is checked because the fragment may be detached by then,
                // though the flag is set in either case.
                BackgroundExecutor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingUsageAccess = true;
                        if (getContext() != null) {
                            PermissionGuideWindow.getInstance(getContext()).showState(PermissionGuideWindow.PermissionType.USAGE_ACCESS);
                            PermissionGuideWindow.getInstance(getContext()).show();
                        }
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0xEA, 0xEB and 0xEC must match the ones passed to the three pickers; 0xED reruns
        // openGifRecorder regardless of resultCode, and any other code is ignored.
        switch (requestCode) {
            case 0xEA:
                handleVideoResult(resultCode, data);
                break;
            case 0xEB:
                handleImageResult(resultCode, data);
                break;
            case 0xEC:
                handleGifResult(resultCode, data);
                break;
            case 0xED:
                openGifRecorder();
                break;
            default:
                break;
        }
    }

    private void handleVideoResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Results are read from the "SELECTED_MEDIAS" list; a cancel, null intent or empty
            // list does nothing, and only the first path is used, opened in video2gif mode if
            // ExifHelper accepts it, else a toast is shown.
            ArrayList<String> list = data.getStringArrayListExtra("SELECTED_MEDIAS");
            if (list != null && list.size() > 0) {
                UsageReporter.reportVideoSelect();
                if (ExifHelper.isValidFile(list.get(0))) {
                    VideoEditActivity.launch(getActivity(), new String[]{list.get(0)}, "video2gif");
                } else {
                    ToastHelper.showToast(getActivity(), R.string.dugif_fail_open_video);
                }
            }
        }
    }

    private void handleImageResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> list = data.getStringArrayListExtra("SELECTED_MEDIAS");
            if (list != null && list.size() > 0) {
                // The reported count is taken before filtering. Example: 5 images picked with 2
                // rejected by ExifHelper gives one toast and an editor launched with the 3 valid
                // paths in their picked order.
                UsageReporter.reportImageNumber(list.size());
                ArrayList<String> filterList = new ArrayList<>(list.size());
                for (String s : list) {
                    if (ExifHelper.isValidFile(s)) filterList.add(s);
                }
                if (list.size() != filterList.size()) ToastHelper.showToast(getActivity(), R.string.dugif_fail_open_image);
                VideoEditActivity.launch(getActivity(), filterList.toArray(new String[0]), "pic2gif");
            }
        }
    }

    private void handleGifResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> list = data.getStringArrayListExtra("SELECTED_MEDIAS");
            if (list != null && list.size() > 0) {
                UsageReporter.reportGifSelect();
                String path = list.get(0);
                // The .mp4 test is a case-sensitive suffix check and such a path goes to video2gif
                // without validation; any other path must pass isValidGif to open in gifeditor
                // mode.
                if (path.endsWith(".mp4")) {
                    VideoEditActivity.launch(getActivity(), new String[]{list.get(0)}, "video2gif");
                } else if (ExifHelper.isValidGif(path)) {
                    VideoEditActivity.launch(getActivity(), new String[]{list.get(0)}, "gifeditor");
                } else {
                    ToastHelper.showToast(getActivity(), R.string.dugif_fail_open_gif);
                }
            }
        }
    }


    /**
     * Order matters in the combined array: index 0 is storage and index 1 camera, which
     * requestPermissionsWithRationale and requestPermissionsCompat read by position.
     */
    private static final String[] STORAGE_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] CAMERA_PERMISSION = {"android.permission.CAMERA"};
    private static final String[] STORAGE_AND_CAMERA_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    /**
     * For the camera request (111), while the AppSettings flag keyed by the camera permission
     * string is not set, the system request goes out at once with no dialog; otherwise a rationale
     * dialog is shown, and confirming or cancelling both lead to the same request.
     */
    private void requestPermissionsWithRationale(int res, final String[] permissions, final int requestCode) {
        if (requestCode == 111 && !AppSettings.isFlagSet(permissions[1])) {
            requestPermissionsCompat(permissions, requestCode);
            return;
        }
        new BaseDialog.DialogBuilder(getContext())
                .setMessage(res)
                .setCancelable(true)
                .setPositiveButton(R.string.permission_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        requestPermissionsCompat(permissions, requestCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                        requestPermissionsCompat(permissions, requestCode);
                    }
                })
                .show();

    }

    /**
     * Camera taps need storage and camera under code 111, all other tiles storage only under 110.
     * Returns true only when every listed permission is granted; otherwise it returns false after
     * either nothing (isVivo or isOppo devices), a settings dialog when any permission is
     * permanently denied, or a request.
     */
    private boolean checkPermissions(View v) {
        String[] permissions;
        int rationale;
        int requestCode;
        switch (v.getId()) {
            case R.id.gif_camera:
                rationale = R.string.permission_camera;
                permissions = STORAGE_AND_CAMERA_PERMISSIONS;
                requestCode = 111;
                break;
            default:
                rationale = R.string.permission_storage;
                permissions = STORAGE_PERMISSIONS;
                requestCode = 110;
                break;
        }

        if (PermissionHelper.arePermissionsGranted(getContext(), permissions)) {
            return true;
        } else if (DeviceUtils.isVivo() || DeviceUtils.isOppo()) {
            return false;
        } else if (PermissionHelper.isAnyPermissionForeverDenied(getActivity(), permissions)) {
            showPermissionDeniedDialog(rationale);
            return false;
        } else {
            requestPermissionsWithRationale(rationale, permissions, requestCode);
            return false;
        }
    }

    /**
     * All runtime requests here go through this method, so results come back to
     * onRequestPermissionsResult with the same 110 or 111 code.
     */
    private void requestPermissionsCompat(final String[] permissions, final int requestCode) {
        // On these ROM versions only the camera permission is requested once storage is already granted
        if (DeviceUtils.isMiui() && DeviceUtils.getMiuiVersionCode() == 8 && requestCode == 111 && PermissionHelper.isPermissionGranted(getContext(), permissions[0])) {
            requestPermissions(new String[]{permissions[1]}, requestCode);
        } else {
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Used when the system will no longer prompt: confirm and cancel both open the settings page
     * via PermissionGuides, and no request is made, so clickedView is not replayed from here.
     */
    private void showPermissionDeniedDialog(int res) {
        new BaseDialog.DialogBuilder(getContext())
                .setMessage(res)
                .setCancelable(true)
                .setPositiveButton(R.string.permission_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        PermissionGuides.getInstance().openSettings(getContext());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                        PermissionGuides.getInstance().openSettings(getContext());
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty permissions array, which Android delivers when a request is interrupted, is
        // skipped.
        if (permissions.length != 0) {
            PermissionResultHandler.getInstance().handleRequestResult(getActivity(), requestCode, permissions, new PermissionResultHandler.PermissionCallback() {
                @Override
                public void onPermissionDeniedForever(int requestCode) {
                    ToastHelper.showToast(R.string.permission_nopermission_toast);
                }

                @Override
                public void onPermissionResult(int requestCode, boolean granted) {
                    // A grant replays the stored tap through onClick, which checks permissions
                    // again before running the tile's action.
                    if (granted)
                        onClick(clickedView);
                }
            });
        }
    }
}
