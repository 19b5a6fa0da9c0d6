/*
 * Runs a camera screen that records GIFs. The camera's SurfaceTexture feeds a GLSurfaceView, which
 * draws the preview on the GL thread; a crop toggle animates the preview to a square. While
 * recording, roughly every 200 ms the GL thread redraws the texture into an offscreen
 * FrameRecorder at the output size, reads the pixels into a Bitmap and posts it to a per-recording
 * encode thread, which reorients it and hands it to the GIF encoder. The state field moves IDLE to
 * RECORDING to OPERATION_PENDING and back to IDLE; the UI, GL and encode threads all read state,
 * isCropped, rotation, matrixReady and pendingFrames.
 */
package com.duapps.gifmaker.ui.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.camera.CameraController;
import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.encoder.BasicEncoder;
import com.duapps.gifmaker.ui.view.CircleProgressBar;
import com.duapps.gifmaker.ui.view.GeneralPopUpHint;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.gifmaker.util.UserGuideHelper;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.gifmaker.permission.PermissionHelper;
import com.duapps.gifmaker.permission.PermissionResultHandler;
import com.duapps.gifmaker.permission.PermissionGuides;
import com.duapps.screen.recorder.main.videos.EditResultActivity;
import com.duapps.screen.recorder.gl.FrameRecorder;
import com.duapps.screen.recorder.gl.FrameRenderer;
import com.duapps.screen.recorder.gl.MatrixUtil;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.duapps.screen.recorder.utils.Size;
import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CaptureActivity extends BaseActivity
        implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer, View.OnClickListener {

    private static final String TAG = "CaptureActivity";
    /**
     * Output size used when cropped: 480 by 480.
     */
    private static Size squareSize = new Size(480, 480);
    /**
     * Output size used when not cropped. onPostInit overwrites its height from the screen shape,
     * for example 480 / 0.5625 = 853 on a 1080 by 1920 screen.
     */
    private static Size portraitSize = new Size(480, 640);

    /**
     * Set by stopRecording while queued frames are still encoding; the encode thread sets IDLE
     * once the encoder has stopped.
     */
    private static final int STATE_OPERATION_PENDING = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_IDLE = 2;

    /**
     * Stop reasons passed to stopRecording. BACK_BUTTON_PRESSED and APP_UN_ACTIVATED skip opening
     * the result screen, and getStopReasonName maps each reason to a report name.
     */
    private static final int GIF_BUTTON_PRESSED = 0;
    private static final int TIME_LIMIT_FINISHED = 1;
    private static final int BACK_BUTTON_PRESSED = 2;
    private static final int APP_UN_ACTIVATED = 3;

    /**
     * Also checked by requestPermissionsCompat to pick the MIUI-specific request path.
     */
    private static final int REQUEST_CAPTURE_PERMISSION = 110;

    /**
     * recording time limit, ms
     */
    private static final int TIME_LIMIT_IN_MILLIS = 15700;

    /**
     * Order matters: index 0 is storage and index 1 is camera, and requestCameraPermission and
     * requestPermissionsCompat index into this array.
     */
    private static final String[] permissions = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA
    };
    private View backButton;
    private View cropButton;
    private View flashButton;
    private View cameraButton;
    /**
     * Its selected state tracks whether a recording is running; toggleRecording sets it and
     * startSaveProgress clears it.
     */
    private View captureButton;

    /**
     * views hidden while the gif is being saved
     */
    private View[] toolbarViews;

    /**
     * 录制视频的时间显示
     */
    private CircleProgressBar captureProgress;

    /**
     * save progress views
     */
    private View[] saveViews;


    /**
     * 预览区域底部控制条的按钮
     */
    private View[] cameraControls;


    /**
     * Its max is set to 100 per pending frame when saving starts. Both saveTimer and
     * updateSaveProgress advance it, and each only ever raises the value.
     */
    private CircleProgressBar saveProgress;

    /**
     * Capturing success
     */
    private View saveSuccessView;

    /**
     * screen width / height
     */
    private float aspectRatio;

    /**
     * Non-null only while the guide hint may be on screen; dismissGuideHint clears it on the first
     * touch.
     */
    private GeneralPopUpHint guideHint;

    /**
     * crop animation progress, 0 to 1
     */
    private double animProgress;

    /**
     * GL surface size
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * 变化矩阵, 4*4
     */
    private float[] textureMatrix = new float[16];

    /**
     * 0 is portrait
     */
    private int rotation = 0;

    /**
     * Created on the GL thread from the renderer's texture id and handed to the camera; its frame
     * callback drives requestRender.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * previewOffset as a fraction of screen height. It lets the capture path place the square crop
     * at the same relative height in the smaller output frame.
     */
    private float offsetRatio;

    private CameraController camera;

    /**
     * Created in onSurfaceCreated and used only inside GL callbacks, so every call runs on the GL
     * thread with a current context.
     */
    private FrameRenderer glRenderer;

    /**
     * vertical offset of the cropped preview, px
     */
    private int previewOffset;

    /**
     * 预览区域
     */
    private GLSurfaceView previewView;

    /**
     * 当前状态是正在录制or其它
     */
    private volatile int state;

    /**
     * gif 变化矩阵
     */
    private Matrix transformMatrix;

    /**
     * Set false in onPostInit and read only when reporting a recording start.
     */
    private boolean isPortraitMode;

    /**
     * 是否是换为正方形
     */
    private volatile boolean isCropped;

    /**
     * whether the camera guide hint was shown
     */
    private volatile boolean guideActive;

    /**
     * Non-null exactly while a rotation animation runs. isRotating reads it, and the end listener
     * clears it.
     */
    private ValueAnimator rotateAnimator = null;

    /**
     * Direct RGBA buffer of width * height * 4 bytes for the output size, for example 480 * 480 *
     * 4 = 921,600. It is reallocated each time matrixReady is false.
     */
    private ByteBuffer pixelBuffer;

    /**
     * A new encoder is created for each recording. Frames reach onFrame only on the encode thread,
     * and onStop is posted last on the same thread.
     */
    private FrameListener gifEncoder;
    /**
     * Bound to a fresh HandlerThread for each recording. The stop runnable quits its looper, so
     * anything posted afterwards is not run.
     */
    private Handler encodeHandler;

    /**
     * recording time limit timer
     */
    private CountDownTimer recordTimer;

    /**
     * 录制结束，保存截图动画
     */
    private CountDownTimer saveTimer;

    /**
     * 显示录制等待个数
     */
    private AtomicInteger pendingFrames;

    /**
     * Timestamped GIF path for the current recording. It is kept after stopping so the exit dialog
     * can delete it and onRecordingStopped can store it.
     */
    private String outputPath;
    /**
     * Output frame size with width and height swapped when the device was held sideways at record
     * start.
     */
    private int outputWidth;
    private int outputHeight;
    private BaseDialog saveDialog;
    /**
     * Time when stopRecording ran; the encode thread reports the time from here to the end of
     * saving.
     */
    private long stopTime;
    /**
     * Limits capture to one frame per more than 200 ms. It is reset to 0 at record start so the
     * first drawn frame is captured at once.
     */
    private long lastFrameTime;
    /**
     * Offscreen draw target at output size. The GL thread creates it on the first captured frame
     * and releases it on any frame drawn while not recording.
     */
    private FrameRecorder frameRecorder;

    /**
     * whether the frame recorder and transform matrix are set up
     */
    private boolean matrixReady;

    /**
     * True while the GL thread is between beginDraw and endDraw; stopRecording leaves matrixReady
     * alone while it is set.
     */
    private AtomicBoolean savingFrame = new AtomicBoolean(false);
    /**
     * Enabled one second after preview start if still idle; disabled when recording stops and in
     * onStop.
     */
    private OrientationEventListener orientationListener;
    /**
     * Camera facing passed to camera.open; onStop saves the current facing so a restart reopens
     * the same camera.
     */
    private int savedCameraMode = 1;


    /**
     * Any touch anywhere on the screen hides the guide hint before normal dispatch continues.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dismissGuideHint();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * toolbarViews includes the capture button and its progress ring, so all controls vanish while
     * saving; INVISIBLE keeps the layout in place.
     */
    private void hideToolbar() {
        for (View view : toolbarViews)
            view.setVisibility(View.INVISIBLE);
    }

    private void showToolbar() {
        for (View view : toolbarViews)
            view.setVisibility(View.VISIBLE);
    }

    private void hideSaveViews() {
        for (View view : saveViews)
            view.setVisibility(View.INVISIBLE);
    }

    private void showSaveViews() {
        for (View view : saveViews)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * Window features and flags are applied before setContentView, because requestWindowFeature
     * must run before content is added.
     */
    @Override
    protected void initViews() {
        // On API 19 and later the layout may extend under the system bars, which is why buttons
        // below get extra bottom margin.
        if (Build.VERSION.SDK_INT >= 19)
            getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_capture);
        previewView = (GLSurfaceView) findViewById(R.id.preview_area);
        captureButton = findViewById(R.id.capture_state_change_btn);
        cropButton = findViewById(R.id.crop_change_btn);
        flashButton = findViewById(R.id.flash_change_btn);
        cameraButton = findViewById(R.id.camera_change_btn);
        // lift the button by half the navigation bar height
        ViewUtils.addBottomMargin(cameraButton, DeviceUtils.getNavigationBarSize(this).y / 2);
        backButton = findViewById(R.id.back_btn);
        captureProgress = (CircleProgressBar) findViewById(R.id.capture_progress);
        // The capture button is lifted by the same half navigation bar height as the camera button
        // so the two stay aligned.
        ViewUtils.addBottomMargin(findViewById(R.id.capture_btn), DeviceUtils.getNavigationBarSize(this).y / 2);

        // The guide hint starts hidden; only the camera-opened guide path shows it.
        findViewById(R.id.hint).setVisibility(View.GONE);

        saveProgress = (CircleProgressBar) findViewById(R.id.save_progress);
        View savingTextView = findViewById(R.id.save_text);
        saveSuccessView = findViewById(R.id.save_success);

        final View saveBackground = findViewById(R.id.save_background);
        // cameraControls are hidden during recording, toolbarViews while saving, and saveViews are
        // shown only while saving.
        cameraControls = new View[]{cropButton, flashButton, cameraButton};
        toolbarViews = new View[]{cropButton, flashButton, cameraButton,
                backButton, captureButton, captureProgress};
        saveViews = new View[]{saveProgress, savingTextView, saveSuccessView, saveBackground};
    }

    /**
     * Computes preview geometry, installs the orientation listener, wires the GL renderer and
     * camera callbacks, and builds the record timer. It runs before any camera is opened in
     * onStart.
     */
    @Override
    protected void onPostInit() {
        isPortraitMode = false;
        isCropped = false;

        state = STATE_IDLE;

        Point size = DeviceUtils.getRealDisplaySize(this);
        float width = size.x;
        final float height = size.y;

        // Screen width over height, for example 1080 / 1920 = 0.5625; the size filter and the
        // capture viewport both use it.
        aspectRatio = width / height;

        portraitSize.setHeight((int) (portraitSize.getWidth() / aspectRatio));

        // Half of: screen height minus the bottom control band (two button margins, the button
        // width and half the navigation bar), plus the action bar height, minus the screen width.
        // For example, with height 1920, width 1080, a 400 px band and a 100 px action bar: (1920
        // - 400 + 100 - 1080) / 2 = 270.
        previewOffset = (int) ((height -
                (
                        getResources().getDimensionPixelOffset(R.dimen.capture_state_change_btn_margin_bottom) * 2
                                + getResources().getDimensionPixelOffset(R.dimen.capture_state_change_btn_width) +
                                DeviceUtils.getNavigationBarSize(getBaseContext()).y / 2
                ) + getResources().getDimensionPixelOffset(R.dimen.du_action_bar_height) - width
        ) / 2);

        // For example 270 / 1920 = 0.140625.
        offsetRatio = previewOffset / height;

        orientationListener = new OrientationEventListener(this) {
            // Starts at -1 so the first recognized orientation always differs from it and fires.
            private int lastRotation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                // Orientation is ignored unless idle, so the rotation used for the output cannot
                // change during recording or saving.
                if (state != STATE_IDLE || orientation == ORIENTATION_UNKNOWN)
                    return;
                int newRotation;
                // A reading is accepted only within about 10 degrees of an axis; readings in
                // between return without changing anything. A reading near 270 maps to -90.
                if (orientation > 350 || orientation < 10)
                    newRotation = 0;
                else if (orientation > 80 && orientation < 100)
                    newRotation = 90;
                else if (orientation > 170 && orientation < 190)
                    newRotation = 180;
                else if (orientation > 260 && orientation < 280)
                    newRotation = -90;
                else
                    return;
                // While an animation runs, lastRotation is not updated, so the same orientation
                // fires again once the animation has ended.
                if (lastRotation != newRotation && !isRotating()) {
                    int oldRotation = lastRotation;
                    lastRotation = newRotation;
                    onRotationChanged(oldRotation, newRotation);
                }
            }
        };

        // The GLES 2 context version must be set before setRenderer.
        previewView.setEGLContextClientVersion(2);
        previewView.setRenderer(this);
        // Frames are drawn only when requestRender is called from onFrameAvailable, so drawing and
        // capture follow the camera frame rate.
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        cropButton.setSelected(false);
        // The record timer maps elapsed time onto 0 to 1000.
        captureProgress.setMax(1000);

        backButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);

        guideActive = false;

        camera = new CameraController();
        // Keeps only sizes whose short-to-long side ratio is at least the screen's. For example,
        // with aspectRatio 0.5625, 1280x720 (0.5625) and 640x480 (0.75) are kept, while 2160x1080
        // (0.5) is dropped. An empty result is only logged.
        camera.setSizeFilter(new CameraController.SizeFilter() {
            @Override
            public List<Size> filterSizes(List<Size> sizes) {
                List<Size> result = new LinkedList<>();
                for (Size size : sizes) {
                    float ratio = (float) Math.min(size.getWidth(), size.getHeight()) / Math.max(size.getWidth(), size.getHeight());
                    if (ratio - aspectRatio >= 0) {
                        result.add(size);
                    }
                }
                if (result.size() == 0)
                    Logger.error("no support size");
                return result;
            }
        });

        camera.setCallback(new CameraController.CameraCallback() {
            @Override
            public void onCameraOpened(boolean success) {
                Logger.debug(TAG, "camera opened" + success);
                if (success) {
                    if (UserGuideHelper.handleRoutineTouch("capturePage", "camera_guide_routine")) {
                        final CountDownLatch latch = new CountDownLatch(1);
                        BackgroundExecutor.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                guideActive = true;
                                guideHint = (GeneralPopUpHint) findViewById(R.id.hint);
                                if (UserGuideHelper.isGuideStyleOne(1)) {
                                    UsageReporter.reportGuideCameraShow("guidecard");
                                    guideHint.show(R.string.guidance_tap_to_shoot, 5000L);
                                } else {
                                    UsageReporter.reportGuideCameraShow("directcamera");
                                    guideHint.show(R.string.guidance_try_camera, 5000L);
                                }
                                latch.countDown();
                            }
                        });
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            Logger.printError(TAG, e);
                        }
                    }
                    camera.startPreview();
                } else {
                    onCameraOpenFailed();
                }
            }

            @Override
            public void onFlashStateChanged(final boolean enabled, final boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            ToastHelper.showToast(R.string.failed_to_turn_on_flash);
                        }
                        flashButton.setSelected(enabled);
                    }
                });
            }

            @Override
            public void onCameraSwitched(int newMode, int oldMode, boolean success) {
                if (!success) {
                    if (oldMode == 2) {
                        onCameraOpenFailed();
                        return;
                    } else
                        ToastHelper.showToast(R.string.failed_to_flip_camera);
                }
                camera.startPreview();
            }

            @Override
            public void onCameraClosed() {
                Logger.debug(TAG, "camera closed");
            }
        });


        // Ticks every 25 ms. Progress is 1000 * elapsed / 15700; for example, 7850 ms remaining
        // gives 500. On finish, the save progress is shown before stopping with the time-limit
        // reason.
        recordTimer = new CountDownTimer(TIME_LIMIT_IN_MILLIS, 25) {
            @Override
            public void onTick(long millisUntilFinished) {
                int value = (int) (captureProgress.getMax() * (TIME_LIMIT_IN_MILLIS - millisUntilFinished) / TIME_LIMIT_IN_MILLIS);
                captureProgress.setProgress(value);
            }

            @Override
            public void onFinish() {
                startSaveProgress();
                stopRecording(TIME_LIMIT_FINISHED);
            }
        };
    }

    /**
     * Reports closing the guide only if the guide was shown on this screen.
     */
    private void reportGuideDismiss() {
        if (guideActive)
            UsageReporter.reportGuideCameraClose(getCaptureMode());
    }

    /**
     * A rotation of 0 or 180 reports vertical and ±90 reports horizontal; camera facing 0 is
     * reported as the front camera.
     */
    private void logRecordStart() {

        boolean portrait = rotation % 180 == 0;
        String orientation = portrait ? UsageReporter.VERTICAL : UsageReporter.HORIZONTAL;
        String inputType = isCropped ? UsageReporter.ONE : UsageReporter.FULL;
        String softStatus = this.isPortraitMode ? UsageReporter.OPEN : UsageReporter.CLOSE;
        String cameraType = camera.getFacing() == 0 ? UsageReporter.FRONT_CAM : UsageReporter.REAR_CAM;

        UsageReporter.reportShootStart(softStatus, inputType, orientation, cameraType, getCaptureMode());
    }

    /**
     * Returns "normal" unless the guide was shown; otherwise the guide style picks the mode,
     * falling back to "normal" if neither style matches.
     */
    private String getCaptureMode() {
        String captureMode = "normal";
        if (guideActive) {
            if (UserGuideHelper.isGuideStyleOne(1)) {
                captureMode = "guidecard";
            } else if (UserGuideHelper.isGuideStyleOne(2))
                captureMode = "directcamera";
        }
        return captureMode;
    }

    /**
     * Must run before stopRecording, because it reads how many frames are still queued. With none
     * queued, the save views stay hidden. Otherwise 200 ms per frame is budgeted; for example, 5
     * frames give a 1000 ms timer and a max of 500.
     */
    private void startSaveProgress() {
        captureButton.setSelected(false);
        captureProgress.setSelected(false);
        hideToolbar();

        int framesLeft = pendingFrames.get();

        if (framesLeft != 0) {
            showSaveViews();
            saveSuccessView.setVisibility(View.INVISIBLE);
            final int total = framesLeft * 200;

            saveTimer = new CountDownTimer(total, 25) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int now = saveProgress.getProgress();
                    // For example, with total 1000, max 500 and 400 ms remaining: 600 * 500 / 1000
                    // = 300.
                    int expected = (int) ((total - millisUntilFinished) * saveProgress.getMax() / total);
                    if (expected > now)
                        saveProgress.setProgress(expected);
                }

                @Override
                public void onFinish() {

                }
            };
            // Progress is reset before the max changes, so a stale value from an earlier save
            // cannot carry over.
            saveProgress.setProgress(0);
            // 100 units per frame lets updateSaveProgress subtract 100 for each frame still
            // pending.
            saveProgress.setMax(100 * framesLeft);

            saveTimer.start();
        }
    }

    @Override
    public String getActivityAlias() {
        return "录制页面";
    }

    /**
     * While recording it stops with the back reason, which skips the result screen, and then asks
     * whether to keep the file. When idle it closes. While saving it does nothing.
     */
    private void onBackButton() {
        switch (state) {
            case STATE_RECORDING:
                stopRecording(BACK_BUTTON_PRESSED);
                showExitDialog();
                break;
            case STATE_IDLE:
                reportGuideDismiss();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Works like the back button, but is blocked with a toast while the interrupted-recording
     * dialog is open; when idle it uses the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (isSaveDialogShowing())
            ToastHelper.showToast(R.string.durec_gif_saving);
        else
            switch (state) {
                case STATE_RECORDING:
                    stopRecording(BACK_BUTTON_PRESSED);
                    showExitDialog();
                    break;
                case STATE_IDLE:
                    reportGuideDismiss();
                    super.onBackPressed();
                    break;
                default:
                    break;
            }

    }

    /**
     * Save keeps the file and closes the screen; No and cancel delete outputPath before closing.
     */
    private void showExitDialog() {
        BaseDialog dialog = createEmojiDialog();
        dialog.setPositiveButton(R.string.dugif_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UsageReporter.reportShootCancel("back", "save");
                ToastHelper.showToast(CaptureActivity.this, R.string.guide_to_view_after_gif_saved);
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(R.string.dugif_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UsageReporter.reportShootCancel("back", "no");
                ExifHelper.deleteFile(new File(outputPath));
                dialog.dismiss();
                finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UsageReporter.reportShootCancel("back", "no");
                ExifHelper.deleteFile(new File(outputPath));
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }


    /**
     * Builds the shared save-confirm dialog; touching outside does not dismiss it.
     */
    private BaseDialog createEmojiDialog() {
        BaseDialog dialog = new BaseDialog(this);
        dialog.setShowCloseButton(false);
        dialog.setShowTitle(false);
        View saveView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) saveView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_smile);
        saveView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) saveView.findViewById(R.id.emoji_message)).setText(R.string.dugif_save_gif_confirm);
        dialog.setView(saveView);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Tracks only the interrupted-recording dialog from onStart, not the exit dialog.
     */
    private boolean isSaveDialogShowing() {
        return saveDialog != null && saveDialog.isShowing();
    }

    /**
     * Returns true only when both permissions are granted. On Vivo and Oppo devices it returns
     * false without asking. Otherwise a permanently denied permission opens the settings dialog,
     * and anything else triggers a request.
     */
    private boolean ensureCameraPermission() {
        if (!PermissionHelper.arePermissionsGranted((Context) this, permissions)) {
            if (DeviceUtils.isVivo() || DeviceUtils.isOppo())
                return false;
            if (PermissionHelper.isAnyPermissionForeverDenied(this, permissions)) {
                showPermissionSettingsDialog();
            } else {
                requestCameraPermission();
            }
            return false;
        }
        return true;
    }

    /**
     * When the setting flag keyed by the camera permission is set, a rationale dialog comes first;
     * both its button and cancelling go on to the request.
     */
    private void requestCameraPermission() {
        if (!AppSettings.isFlagSet(permissions[1]))
            requestPermissionsCompat(permissions, REQUEST_CAPTURE_PERMISSION);
        else
            new BaseDialog.DialogBuilder(CaptureActivity.this)
                    .setMessage(R.string.permission_camera)
                    .setCancelable(true)
                    .setPositiveButton(R.string.permission_enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestPermissionsCompat(permissions, REQUEST_CAPTURE_PERMISSION);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            requestPermissionsCompat(permissions, REQUEST_CAPTURE_PERMISSION);
                        }
                    })
                    .show();
    }

    /**
     * Both the button and cancelling open the system settings page.
     */
    private void showPermissionSettingsDialog() {
        new BaseDialog.DialogBuilder(CaptureActivity.this)
                .setMessage(R.string.permission_camera)
                .setCancelable(true)
                .setPositiveButton(R.string.permission_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PermissionGuides.getInstance().openSettings(CaptureActivity.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        PermissionGuides.getInstance().openSettings(CaptureActivity.this);
                    }
                })
                .show();
    }

    /**
     * Clicks are ignored with a toast while the saved-result dialog is open. Flash, camera and
     * capture need permission, and if the preview is not running, the tap only restarts it. Back
     * and crop skip both checks.
     */
    @Override
    public void onClick(View v) {
        if (isSaveDialogShowing()) {
            ToastHelper.showToast(R.string.durec_gif_saving);
            return;
        }
        if (v.getId() == R.id.flash_change_btn
                || v.getId() == R.id.camera_change_btn
                || v.getId() == R.id.capture_state_change_btn) {
            if (!ensureCameraPermission()) return;
            if (!camera.isPreviewing()) {
                startPreview();
                return;
            }
        }

        switch (v.getId()) {
            case R.id.back_btn:
                onBackButton();
                break;
            case R.id.camera_change_btn:
                switchCamera();
                break;
            case R.id.capture_state_change_btn:
                toggleRecording();
                break;
            case R.id.crop_change_btn:
                toggleCrop();
                break;
            case R.id.flash_change_btn:
                toggleFlash();
                break;
            default:
                break;
        }
    }

    /**
     * A path left by onRecordingStopped means a recording was interrupted. It is cleared at once
     * so the dialog appears only once, and it is offered only within 12 hours (43,200,000 ms).
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(TAG, "call on start");
        String unSavedFile = AppSettings.getSavedCapturedFilePath();
        if (unSavedFile != null) {
            AppSettings.setSavedCapturedFilePath(null);
            long interruptedPeriod = System.currentTimeMillis() - AppSettings.getCaptureInterruptedTimeMillis();
            // 12 hours
            if (interruptedPeriod < 43200000L)
                showSaveResultDialog(unSavedFile);
        }
        if (!ensureCameraPermission())
            return;
        startPreview();
    }

    /**
     * Opens the camera with the saved facing. The controls are reset only when idle; during saving
     * the save progress stays on screen.
     */
    private void startPreview() {
        camera.open(savedCameraMode);
        if (state == STATE_IDLE) {
            showToolbar();
            hideSaveViews();
            captureProgress.setProgress(0);
            captureButton.setSelected(false);
            captureProgress.setSelected(false);

        } else if (state == STATE_OPERATION_PENDING)
            Logger.debug(TAG, "should only progress");
        else
            Logger.error("can't in capturing state!");

        // re-enable orientation tracking after one second if still idle
        previewView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_IDLE)
                    orientationListener.enable();
            }
        }, 1000);
    }

    /**
     * If recording, it stops with the home reason and stores the path and time for the next
     * onStart; state is then OPERATION_PENDING, so controls are reset only when already idle. The
     * facing is saved before the camera closes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "call on stop");
        onRecordingStopped(state);
        if (state == STATE_IDLE) {
            showToolbar();
            showCameraControls();
        }
        savedCameraMode = camera.getFacing();
        camera.close();
        orientationListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onStop has sent the close; the camera thread ends after it.
        camera.release();
    }

    /**
     * Runs on the GL thread. updateTexImage latches the newest camera frame first; if it throws,
     * the frame is skipped.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {
        try {
            surfaceTexture.updateTexImage();
        } catch (Exception e) {
            Logger.logException("updateTexImage", e);
            return;
        }
        if (!camera.isPreviewing())
            return;
        surfaceTexture.getTransformMatrix(textureMatrix);

        GLES20.glClearColor(0.14f, 0.14f, 0.14f, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        Size videoSize = camera.getPreviewSize();
        int videoRotation = camera.getPreviewRotation();

        int videoW, videoH;
        if (videoRotation % 180 != 0) {
            videoW = videoSize.getHeight();
            videoH = videoSize.getWidth();
        } else {
            videoW = videoSize.getWidth();
            videoH = videoSize.getHeight();
        }

        // The viewport fills the surface height with width scaled to the preview shape. For
        // example, 1280x720 rotated 90 gives 720 / 1280 = 0.5625, so a surface height of 1920
        // gives a width of 1080.
        float videoScale = (float) videoW / videoH;

        GLES20.glViewport(0, 0, (int) (surfaceHeight * videoScale), surfaceHeight);

        boolean cropped = isCropped;
        // animProgress moves 0.2 per drawn frame, so the crop animation takes five frames in
        // either direction.
        if (cropped)
            animProgress = Math.min(1, animProgress + 0.2);
        else
            animProgress = Math.max(0, animProgress - 0.2);

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // At progress 0 the scissor covers the full height. At 1 it is a square of surfaceWidth
        // starting surfaceHeight - surfaceWidth - previewOffset from the bottom; for example,
        // 1080x1920 with an offset of 270 gives y = 570 and h = 1080.
        int scissorY = (int) (animProgress * (surfaceHeight - surfaceWidth - previewOffset));
        int scissorH = (int) (animProgress * surfaceWidth + (1 - animProgress) * surfaceHeight);
        GLES20.glScissor(0, scissorY, surfaceWidth, scissorH);

        float[] matrix = MatrixUtil.rotateAndCenter(textureMatrix, videoRotation);

        // 绘制view
        glRenderer.drawTexture(glRenderer.getTextureId(), matrix);

        // Capture happens at most once per 200 ms, which matches the 200 ms frame delay given to
        // the encoder.
        if (state == STATE_RECORDING &&
                System.currentTimeMillis() - lastFrameTime > 200) {
            lastFrameTime = System.currentTimeMillis();
            Size outputSize = getOutputSize();
            // The recorder, buffer and transform are built once per recording at the output size
            // in effect then; matrixReady stays true until the recording ends.
            if (!matrixReady) {
                if (frameRecorder != null)
                    frameRecorder.release();
                frameRecorder = new FrameRecorder(outputSize.getWidth(), outputSize.getHeight(), false);
                pixelBuffer = ByteBuffer.allocateDirect(outputSize.getWidth() * outputSize.getHeight() * 4);
                matrixReady = true;

                transformMatrix = new Matrix();
                // Half the difference between output height and width before any swap, for example
                // (853 - 480) / 2 = 186.5 for portrait and 0 for square.
                float offset = getOutputSize().getHeight() / 2f - getOutputSize().getWidth() / 2f;
                switch (rotation) {
                    case 0:
                        transformMatrix.reset();
                        // glReadPixels rows are bottom-up, so flip vertically
                        transformMatrix.postScale(1.0F, -1.0F);
                        break;
                    case 90:
                        // Sideways: flip vertically, translate, then rotate about the centre of
                        // the swapped output, since the Canvas draw keeps the translation.
                        transformMatrix.setTranslate(offset, outputHeight + offset);
                        transformMatrix.preScale(1.0F, -1.0F);
                        transformMatrix.postRotate(90.0F, outputWidth / 2, outputHeight / 2);
                        break;
                    case 180:
                        transformMatrix.reset();
                        // A horizontal mirror of the bottom-up rows equals a 180-degree turn of
                        // the image.
                        transformMatrix.postScale(-1.0F, 1.0F);
                        break;
                    case -90:
                        transformMatrix.setTranslate(offset, outputHeight + offset);
                        transformMatrix.preScale(1.0F, -1.0F);
                        transformMatrix.postRotate(-90.0F, outputWidth / 2, outputHeight / 2);
                        break;
                    default:
                        break;
                }
            }
            // Marks the GL thread as mid-capture, so stopRecording does not reset matrixReady
            // underneath it.
            savingFrame.set(true);
            frameRecorder.beginDraw();

            // The viewport reproduces the on-screen preview at output width. For example, tW = 480
            // / 0.5625 = 853 and tH = 853 * 0.5625 = 479, giving a viewport about 479 wide and 853
            // tall.
            int tW = (int) (outputSize.getWidth() / aspectRatio);
            int tH = (int) (tW * videoScale);

            float enlargeScale = 0;
            // This shifts the viewport so the square matches the on-screen crop. For example, (853
            // - 480) / 2 = 186, and 186 - 0.1406 * 853 ≈ 66, so rY ≈ -252. That matches the screen
            // scissor y of 570 scaled by 853 / 1920.
            if (cropped)
                enlargeScale = (tW - outputSize.getHeight()) / 2 - offsetRatio * tW;

            int rX = 0;
            int rY = (int) (-(tW - outputSize.getHeight()) / 2 - enlargeScale);
            Logger.debug(TAG,
                    String.format(Locale.US, "make port %d %d %d %d ", rX, rY, tH, tW)
            );
            GLES20.glViewport(rX, rY, tH, tW);
            if (cropped) {
                // In crop mode, drawing is limited to the output rectangle that will be read back.
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                GLES20.glScissor(0, 0, outputSize.getWidth(), outputSize.getHeight());
            }

            glRenderer.drawTexture(glRenderer.getTextureId(), matrix);

            // Rewound before the read and again before the copy so each starts at index 0.
            pixelBuffer.rewind();
            GLES20.glReadPixels(0, 0, outputSize.getWidth(), outputSize.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

            // The pixels are copied into their own Bitmap on the GL thread, so the buffer and
            // recorder can be reused for the next frame.
            final Bitmap frame = Bitmap.createBitmap(outputSize.getWidth(), outputSize.getHeight(), Bitmap.Config.ARGB_8888);
            pixelBuffer.rewind();
            frame.copyPixelsFromBuffer(pixelBuffer);

            // Counted before posting, so the save progress includes frames still in the queue.
            pendingFrames.incrementAndGet();
            encodeHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    // A rotation of 0 or 180 uses createBitmap with the matrix. For ±90, the frame
                    // is drawn onto a canvas of the swapped size so the translation places the
                    // rotated image inside it.
                    if (rotation % 180 == 0)
                        bitmap = Bitmap.createBitmap(frame, 0, 0, outputWidth, outputHeight, transformMatrix, true);
                    else {
                        bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawBitmap(frame, transformMatrix, null);
                        canvas.setBitmap(null);
                    }
                    // Each frame gets a 200 ms delay; the transformed bitmap is recycled as soon
                    // as onFrame returns.
                    gifEncoder.onFrame(bitmap, 200L);
                    bitmap.recycle();
                    pendingFrames.decrementAndGet();
                    updateSaveProgress();
                }
            });
            frameRecorder.endDraw();
            savingFrame.set(false);
        }

        // Any frame drawn while not recording frees the recorder and resets matrixReady, so the
        // next recording starts fresh.
        if (state != STATE_RECORDING)
            releaseFrameRecorder();
        // The scissor is disabled so the next frame's clear covers the whole surface.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * An empty permissions array is ignored. Granted starts the preview, denied closes the screen,
     * and permanently denied shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length != 0)
            PermissionResultHandler.getInstance().handleRequestResult(this, requestCode, permissions, new PermissionResultHandler.PermissionCallback() {
                @Override
                public void onPermissionResult(int requestCode, boolean granted) {
                    if (granted) {
                        startPreview();
                    } else
                        finish();
                }

                @Override
                public void onPermissionDeniedForever(int requestCode) {
                    ToastHelper.showToast(R.string.permission_nopermission_toast);
                }
            });
    }

    /**
     * May arrive on any thread; requestRender schedules onDrawFrame on the GL thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        previewView.requestRender();
    }

    /**
     * Runs on the GL thread whenever a context is created, giving a new renderer, texture and
     * SurfaceTexture each time.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        glRenderer = new FrameRenderer();
        glRenderer.init();
        surfaceTexture = new SurfaceTexture(glRenderer.getTextureId());
        surfaceTexture.setOnFrameAvailableListener(this);
        camera.setSurfaceTexture(surfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * Depends on isCropped at the moment of the call; it is read on both the UI and GL threads.
     */
    public Size getOutputSize() {
        return isCropped ? squareSize : portraitSize;
    }

    /**
     * On MIUI with version code 8, for the capture request, only the camera permission is
     * requested when storage is already granted.
     */
    private void requestPermissionsCompat(String[] permissions, int requestCode) {
        if (DeviceUtils.isMiui() && DeviceUtils.getMiuiVersionCode() == 8 && requestCode == REQUEST_CAPTURE_PERMISSION) {
            if (PermissionHelper.isPermissionGranted(this, permissions[0]))
                ActivityCompat.requestPermissions(this, new String[]{permissions[1]}, requestCode);
            else
                ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    /**
     * Starts only when idle and the preview is running. It creates a new frame counter, encode
     * thread and encoder, swaps output sides for sideways rotation, and names the file after the
     * current second.
     */
    private void toggleRecording() {
        if (state == STATE_IDLE) {
            if (camera.isPreviewing()) {
                pendingFrames = new AtomicInteger(0);
                captureButton.setSelected(true);
                captureProgress.setSelected(true);
                hideCameraControls();

                HandlerThread thread = new HandlerThread("encode_thread");
                thread.start();
                encodeHandler = new Handler(thread.getLooper());
                gifEncoder = new BasicEncoder(6, 7, 6);
                Size videoSize = getOutputSize();
                outputWidth = videoSize.getWidth();
                outputHeight = videoSize.getHeight();

                if (rotation % 180 != 0) {
                    // landscape: swap output width and height
                    int tmp = outputWidth;
                    outputWidth = outputHeight;
                    outputHeight = tmp;
                }
                String outputName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".gif";
                outputPath = new File(FileUtil.getCapturedDir(), outputName).getAbsolutePath();

                // If the output cannot be opened, the error is printed and recording does not
                // start.
                try {
                    gifEncoder.open(outputWidth, outputHeight, outputPath);
                    gifEncoder.onStart();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    thread.quit();
                    captureButton.setSelected(false);
                    captureProgress.setSelected(false);
                    showCameraControls();
                    ToastHelper.showToast(R.string.dugif_fail_save_gif);
                    return;
                }
                recordTimer.start();
                // State switches last, after the encoder is open, because the GL thread starts
                // capturing as soon as it sees RECORDING.
                state = STATE_RECORDING;
                lastFrameTime = 0;
                logRecordStart();
            }
        } else if (state == STATE_RECORDING) {
            UsageReporter.reportShootStop(getCaptureMode());
            startSaveProgress();
            stopRecording(GIF_BUTTON_PRESSED);
        } else
            Logger.error("cant be in this state");
    }

    /**
     * Only acts while recording. It moves to OPERATION_PENDING, and the finishing runnable is
     * queued behind every frame already posted on the same looper, so onStop follows the last
     * frame.
     */
    private void stopRecording(final int src) {
        final boolean handleFileAfterStop = !(src == BACK_BUTTON_PRESSED ||
                src == APP_UN_ACTIVATED);

        if (state != STATE_RECORDING) {
            Logger.error("should not call this in this state");
            return;
        }

        orientationListener.disable();
        recordTimer.cancel();
        state = STATE_OPERATION_PENDING;

        // If the GL thread is mid-capture the flag is left alone; once it sees the new state, the
        // GL thread releases the recorder, which clears the flag anyway.
        if (!savingFrame.get())
            matrixReady = false;

        stopTime = System.currentTimeMillis();
        encodeHandler.post(new Runnable() {
            @Override
            public void run() {
                if (saveTimer != null)
                    saveTimer.cancel();
                gifEncoder.onStop();
                // This is the encode thread's looper; quitting it ends the thread once this
                // runnable returns.
                Looper.myLooper().quit();
                state = STATE_IDLE;
                // A file that fails validation, or whose GIF duration cannot be read, is deleted
                // and reported as a failed save.
                if (ExifHelper.isValidFile(outputPath)) {

                    try {
                        pl.droidsonroids.gif.GifDecoder gifInfo = new pl.droidsonroids.gif.GifDecoder(new pl.droidsonroids.gif.InputSource.FileSource(outputPath));
                        long duration = gifInfo.getDuration();
                        gifInfo.recycle();
                        UsageReporter.reportShootFinish(getStopReasonName(src), duration, ExifHelper.getFileSize(new File(outputPath)));
                    } catch (IOException e) {
                        Logger.printError(TAG, e);
                        ExifHelper.deleteFile(new File(outputPath));
                        onSaveFailed();
                        return;
                    }
                } else {
                    ExifHelper.deleteFile(new File(outputPath));
                    onSaveFailed();
                    return;
                }
                UsageReporter.reportShootTransTime(System.currentTimeMillis() - stopTime);

                ExifHelper.scanFile(outputPath);
                BackgroundExecutor.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        UsageReporter.reportGifInfoFromFile("shoot", outputPath);
                    }
                });
                // Back and home stops skip the result screen; in those cases the exit or
                // interrupted-recording dialog decides what happens to the file.
                if (handleFileAfterStop) {
                    BackgroundExecutor.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            hideSaveViews();
                        }
                    });
                    EditResultActivity.launch(CaptureActivity.this, outputPath, 4, "shoot");
                }
            }
        });
    }

    /**
     * Unknown reasons log a warning and report "unknown".
     */
    private String getStopReasonName(int reason) {
        switch (reason) {
            case GIF_BUTTON_PRESSED:
                return "UserAction";
            case TIME_LIMIT_FINISHED:
                return "TimeLimit";
            case BACK_BUTTON_PRESSED:
                return "InterruptedAsBack";
            case APP_UN_ACTIVATED:
                return "InterruptedAsHome";
        }
        Logger.warn("no such src for reason");
        return "unknown";
    }

    private void switchCamera() {
        UsageReporter.reportCameraClick();
        camera.switchCamera();
    }

    /**
     * isCropped is volatile; the GL thread reads it every frame to drive the crop animation and
     * getOutputSize.
     */
    private void toggleCrop() {
        UsageReporter.reportScreenRatioClick();
        if (isCropped) {
            cropButton.setSelected(false);
            isCropped = false;
        } else {
            cropButton.setSelected(true);
            isCropped = true;
        }
    }

    private void toggleFlash() {
        UsageReporter.reportFlashlightClick();
        camera.toggleFlash();
    }

    /**
     * Reports the failure, closes the camera, shows a toast and closes the screen.
     */
    private void onCameraOpenFailed() {
        UsageReporter.reportShootFail("cant_open_camera");
        camera.close();
        ToastHelper.showToast(CaptureActivity.this, R.string.open_camera_failed);
        finish();
    }

    /**
     * The parameter is a state value; only RECORDING triggers a stop with the home reason. The
     * path and time are stored so onStart can offer the dialog.
     */
    private void onRecordingStopped(int src) {
        if (src == STATE_RECORDING) {
            stopRecording(APP_UN_ACTIVATED);
            AppSettings.setSavedCapturedFilePath(outputPath);
            AppSettings.setCaptureInterruptedTimeMillis(System.currentTimeMillis());
        }
    }

    private void showCameraControls() {
        Logger.debug(TAG, "display request");
        for (View view : cameraControls) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void hideCameraControls() {
        for (View view : cameraControls) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void setRotation(int newRotation) {
        rotation = newRotation;
    }

    /**
     * Rejected unless idle and not animating. The animation starts from the old angle, and the new
     * rotation is then used by the next recording.
     */
    private void onRotationChanged(int oldRotation, int newRotation) {
        Logger.debug(TAG, "newOrientation is " + newRotation);
        if (state != STATE_IDLE)
            return;
        if (isRotating())
            return;

        animateRotation(oldRotation, newRotation);

        setRotation(newRotation);
    }


    /**
     * Save opens the result screen for the stored path; No and cancel delete it. The saveDialog
     * field lets isSaveDialogShowing block clicks and back.
     */
    private void showSaveResultDialog(final String path) {
        saveDialog = createEmojiDialog();
        saveDialog.setPositiveButton(R.string.dugif_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UsageReporter.reportShootCancel("home", "save");
                EditResultActivity.launch(CaptureActivity.this, path, 4, "shoot");
                dialog.dismiss();
            }
        });
        saveDialog.setNegativeButton(R.string.dugif_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UsageReporter.reportShootCancel("home", "no");
                ExifHelper.deleteFile(new File(path));
                dialog.dismiss();
            }
        });
        saveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UsageReporter.reportShootCancel("home", "no");
                ExifHelper.deleteFile(new File(path));
                dialog.dismiss();
            }
        });
        saveDialog.show();
    }

    /**
     * Over 300 ms the crop, flash and back buttons turn from -oldRotation to -newRotation; for
     * example, 0 to 90 gives -45 at value 0.5. On the first event oldRotation is -1, so the start
     * angle is 1 degree.
     */
    private void animateRotation(final int oldRotation, final int newRotation) {
        rotateAnimator = ValueAnimator.ofFloat(0, 1);
        rotateAnimator.setDuration(300);
        rotateAnimator.setRepeatCount(0);
        Logger.debug(TAG, oldRotation - newRotation + " will rotate");
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                final float value = (Float) valueAnimator.getAnimatedValue();
                final float rotateTo = -value * newRotation + (1 - value) * -oldRotation;
                BackgroundExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        cropButton.setRotation(rotateTo);
                        flashButton.setRotation(rotateTo);
                        backButton.setRotation(rotateTo);
                    }
                });
            }
        });
        rotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Clearing the field lets the next orientation change through isRotating.
                rotateAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        rotateAnimator.start();
    }

    private boolean isRotating() {
        return rotateAnimator != null;
    }

    /**
     * Called on the encode thread after each frame and posted to the UI thread. Progress is max -
     * pending * 100; for example, max 500 with 2 frames left gives 300. The success mark appears
     * once nothing is pending after a stop while the save views are visible.
     */
    private void updateSaveProgress() {
        saveProgress.post(new Runnable() {
            @Override
            public void run() {
                int now = saveProgress.getProgress();
                int expect = saveProgress.getMax() - pendingFrames.get() * 100;
                if (expect > now)
                    saveProgress.setProgress(expect);
                if (pendingFrames.get() == 0 && state == STATE_OPERATION_PENDING &&
                        saveProgress.getVisibility() == View.VISIBLE)
                    saveSuccessView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs on the GL thread, where the recorder's GL resources belong; clearing matrixReady forces
     * a rebuild on the next capture.
     */
    private void releaseFrameRecorder() {
        if (frameRecorder != null) {
            frameRecorder.release();
            frameRecorder = null;
        }
        pixelBuffer = null;
        matrixReady = false;
    }

    /**
     * Reports and shows the failure, then closes the screen unless it is already finishing or
     * destroyed.
     */
    private void onSaveFailed() {
        UsageReporter.reportShootTransFail("saved_file_broken");
        ToastHelper.showToast(R.string.dugif_fail_save_gif);
        if (!(isFinishing() || isDestroyed()))
            finish();
    }

    /**
     * The reference is dropped so later touches skip the hide call.
     */
    private void dismissGuideHint() {
        if (guideHint != null) {
            guideHint.hide();
            guideHint = null;
        }
    }

}
