/*
 * Runs a draggable floating button that records the screen into a GIF, together with two
 * full-width overlay strips that show recording progress and saving progress. State lives in
 * static fields shared by the manager methods and the inner window classes: the recorder, the
 * floating window, the close target and the notification receiver. Control goes from a tap or a
 * notification action through onStartClick, a media-projection request and startGifEncoding. From
 * there the recorder's listener callbacks drive the progress strips, the shake listener, the
 * screen-off receiver and the notification. A stop from a tap, shake, screen off or the
 * notification goes through stopRecordFrom. When saving reaches 100 the float is either disabled
 * or shown again, and the result screen opens.
 */
package com.duapps.screen.recorder.main.gif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.NotificationService;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.RunningInfoUtils;
import com.duapps.gifmaker.util.UsageAccessUtils;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.recorder.floatwindow.DraggableFloatingWindow;
import com.duapps.screen.recorder.main.recorder.floatwindow.ScreenUtils;
import com.duapps.screen.recorder.main.recorder.floatwindow.close.FloatCloseWindow;
import com.duapps.screen.recorder.main.recorder.permission.RecordPermissionManager;
import com.duapps.screen.recorder.main.recorder.shake.ShakeDetector;
import com.duapps.screen.recorder.main.videos.EditResultActivity;
import com.duapps.screen.recorder.ui.FloatingWindow;
import com.duapps.screen.recorder.ui.ProgressAnimator;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.duapps.screen.recorder.utils.ImageNotifier;
import com.duapps.screen.recorder.utils.Size;
import com.duapps.screen.recorder.utils.SizeAdjuster;
import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every member is static, so a process holds one floating window, one recorder and one receiver at
 * a time. The inner windows read and write these fields directly.
 */
public class GifFloatManager {
    private static boolean recording = false;
    /**
     * Created lazily by startGifEncoding and then kept for reuse. Null means no recording has been
     * started yet, which is why each drag callback checks for null before calling isRecording.
     */
    private static GifRecorder2 gifRecorder;
    /**
     * Null until showFloatWindow builds it, and set back to null by dismissFloatWindow.
     */
    private static GifFloatWindow floatWindow;
    /**
     * Fetched again through getInstance on every showFloatWindow call; the drag callbacks use it
     * without a null check.
     */
    private static FloatCloseWindow closeWindow;
    /**
     * Built once by registerNotificationReceiver and set back to null only after unregistering, so
     * the same instance is what gets unregistered.
     */
    private static BroadcastReceiver notificationReceiver;

    /**
     * GifSettings.setEnabled(true) must come before showFloatWindow, which does nothing unless
     * GifSettings reports enabled. Without overlay permission nothing is enabled here; the
     * permission activity is only started.
     */
    public static void enableGifFloat(Context context) {
        if (FloatingWindow.needsOverlayPermission(context)) {
            RequestDrawOverlayPermissionActivity.start(context);
        } else {
            GifSettings.setEnabled(true);
            showFloatWindow(context);
            NotificationService.startNotification(context);
            registerNotificationReceiver(context);
        }
    }

    public static void disableGifFloat(Context context) {
        // Clearing the setting first means a showFloatWindow call that lands during teardown does
        // nothing.
        GifSettings.setEnabled(false);
        dismissFloatWindow(context);
        NotificationService.stopNotification(context);
        unregisterNotificationReceiver(context);
    }

    /**
     * True only between the recorder's onStart and onStop callbacks. Before any window exists it
     * is false.
     */
    public static boolean isRecordStarted() {
        return floatWindow != null && floatWindow.isRecordStarted();
    }

    public static boolean isEnabled() {
        return GifSettings.isEnabled();
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        if (floatWindow != null) {
            floatWindow.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Safe to call repeatedly: the existing window is reused, and the show event is reported only
     * when the window was not already on screen. The close target is attached hidden and tagged
     * "gif"; restartFloat removes that tag.
     */
    public static void showFloatWindow(Context context) {
        if (isEnabled()) {
            // The application context is passed in so the overlay windows do not hold on to the
            // caller, which may be an activity.
            Context appContext = context.getApplicationContext();
            closeWindow = FloatCloseWindow.getInstance(appContext);
            closeWindow.attachHidden();
            closeWindow.addTag("gif");
            if (floatWindow == null) {
                floatWindow = new GifFloatWindow(appContext);
            }
            if (!floatWindow.isShowing()) {
                UsageReporter.reportRecordShow();
            }
            floatWindow.show();
            recording = true;
        }
    }

    public static void dismissFloatWindow(Context context) {
        if (floatWindow != null) {
            floatWindow.dismiss();
            // Dropping the reference makes the next showFloatWindow build a fresh window.
            floatWindow = null;
            recording = false;
        }
    }

    /**
     * Exceptions are ignored so a call with no prior registration, or against a different context,
     * still clears the field without crashing.
     */
    public static void unregisterNotificationReceiver(Context context) {
        if (notificationReceiver != null) {
            try {
                context.unregisterReceiver(notificationReceiver);
            } catch (Exception sd) {
            }
            notificationReceiver = null;
        }
    }

    /**
     * The receiver object is created only once, but the filter is rebuilt and registered on every
     * call. On API 33 and later the not-exported flag keeps outside apps from sending these two
     * actions.
     */
    private static void registerNotificationReceiver(Context context) {
        if (notificationReceiver == null) {
            notificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // A start from the notification is ignored while the previous GIF is still
                    // being saved, so the saved-progress strip is never replaced mid-save. The
                    // status bar is collapsed in both branches so the shade closes after the tap.
                    if (TextUtils.equals(action, "record_start_click")) {
                        UsageReporter.reportRecordStart("noti");
                        if (!GifFloatManager.floatWindow.isSavingGif()) {
                            GifFloatManager.floatWindow.onStartClick(GifFloatManager.floatWindow.getContentView());
                        }
                        DeviceUtils.collapseStatusBar(GIFMakerApp.getInstance());
                    } else if (TextUtils.equals(action, "record_stop_click")) {
                        GifFloatManager.floatWindow.stopRecordFrom("noti");
                        DeviceUtils.collapseStatusBar(GIFMakerApp.getInstance());
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("record_start_click");
        intentFilter.addAction("record_stop_click");
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(notificationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(notificationReceiver, intentFilter);
        }
    }

    /**
     * With usage access, a true second argument selects getRecentForegroundPackages and false
     * selects getRecentForegroundClasses, both over the last requireTime milliseconds. Without
     * usage access the result holds at most the one package from RunningInfoUtils, and it is empty
     * when that call returns null. Callers therefore must handle an empty list.
     */
    private static List<String> loadRecentForegroundApps(int requireTime, boolean requireComponent) {
        List<String> list;
        GIFMakerApp app = GIFMakerApp.getInstance();
        if (UsageAccessUtils.hasUsageAccess(app)) {
            if (requireComponent) {
                list = UsageAccessUtils.getRecentForegroundPackages(app, requireTime);
            } else {
                list = UsageAccessUtils.getRecentForegroundClasses(app, requireTime);
            }
        } else {
            String pkg = RunningInfoUtils.getForegroundPackage(GIFMakerApp.getInstance());
            list = new ArrayList(1);
            if (pkg != null) {
                list.add(pkg);
            }
        }
        return list;
    }

    /**
     * Second-resolution local time, so file names sort in recording order; startGifEncoding
     * appends ".gif" and the recorded directory.
     */
    private static String createGifFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
    }

    /**
     * Strip shown across the top of the screen during recording; it holds two bars that fill from
     * opposite amounts.
     */
    private static class GifRecordingProgressWindow extends FloatingWindow {
        private ProgressBar leftBar;
        private ProgressBar rightBar;

        public GifRecordingProgressWindow(Context context) {
            super(context);
            View rootView = LayoutInflater.from(context).inflate(R.layout.durec_gif_recording_pb, this.contentContainer, false);
            this.leftBar = (ProgressBar) rootView.findViewById(R.id.durec_gif_left_pb);
            this.rightBar = (ProgressBar) rootView.findViewById(R.id.durec_gif_right_pb);
            setContent(rootView);
        }

        /**
         * The bars are complementary. For example, progress 30 sets the left bar to 30 and the
         * right bar to 70, so the pair always adds up to 100.
         */
        public void setProgress(int progress) {
            this.leftBar.setProgress(progress);
            this.rightBar.setProgress(100 - progress);
        }

        @Override
        protected String getTag() {
            return "GifRecordingProgress";
        }

        @Override
        protected WindowManager.LayoutParams createLayoutParams() {
            // Full screen width, with its height taken from a dimension resource, placed at the
            // origin.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(getWindowType(this.context));
            lp.format = 1;
            lp.flags = 312;
            lp.gravity = 51;
            lp.width = -1;
            lp.height = this.context.getResources().getDimensionPixelOffset(R.dimen.durec_gif_recording_pb_height);
            lp.x = 0;
            lp.y = 0;
            return lp;
        }
    }

    /**
     * Strip shown after recording stops while the GIF is encoded. Its animator's finish at 100 is
     * the single point where the save flow completes.
     */
    private static class GifSavedProgressWindow extends FloatingWindow {
        private Bitmap previewBitmap;
        private String savedPath;
        private ProgressAnimator progressAnimator;
        /**
         * True from the first updateProgress call until the animator finishes or the recorder
         * reports an error. isSavingGif reads it to block new starts.
         */
        private boolean saving = false;

        public GifSavedProgressWindow(Context context) {
            super(context);
            View rootView = LayoutInflater.from(context).inflate(R.layout.durec_gif_saved_pb, this.contentContainer, false);
            ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.durec_gif_pb);
            this.progressAnimator = new ProgressAnimator(pb);
            // Runs once the animated progress reaches 100. Depending on the setting, it either
            // disables the whole float and stops the projection, or brings back the normal icon.
            // The strip is then dismissed, and for a non-empty saved path the result screen opens
            // and the image is broadcast to the media store. saving is cleared last.
            this.progressAnimator.setFinishCondition(100, new ProgressAnimator.OnFinishListener() {
                @Override
                public void onFinish() {
                    if (AppSettings.isCloseFloatWindowOnScreenRecFinish()) {
                        GifFloatManager.disableGifFloat(GifSavedProgressWindow.this.context);
                        RecordPermissionManager.stopProjection();
                    } else if (GifFloatManager.floatWindow != null) {
                        GifFloatManager.floatWindow.showFloatIcon();
                    }
                    GifSavedProgressWindow.this.dismiss();
                    if (!TextUtils.isEmpty(GifSavedProgressWindow.this.savedPath)) {
                        EditResultActivity.launch(context, GifSavedProgressWindow.this.savedPath, 4, "record");
                        ImageNotifier.addImageAndBroadcast(GIFMakerApp.getInstance(), GifSavedProgressWindow.this.savedPath, false);
                    }
                    GifSavedProgressWindow.this.saving = false;
                }
            });
            setContent(rootView);
        }

        /**
         * The animator moves toward progress over duration milliseconds. Setting saving here means
         * any progress update, including the final 100, marks a save in progress.
         */
        public void updateProgress(int progress, long duration) {
            this.progressAnimator.start(progress, duration);
            this.saving = true;
        }

        public void setPreviewBitmap(Bitmap bitmap) {
            this.previewBitmap = bitmap;
        }

        public void setSavedPath(String path) {
            this.savedPath = path;
        }

        @Override
        protected String getTag() {
            return "GifSavedProgress";
        }

        @Override
        protected WindowManager.LayoutParams createLayoutParams() {
            // Same placement as the recording strip; only the height resource differs.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(getWindowType(this.context));
            lp.format = 1;
            lp.flags = 312;
            lp.gravity = 51;
            lp.width = -1;
            lp.height = this.context.getResources().getDimensionPixelOffset(R.dimen.durec_gif_saved_pb_height);
            lp.x = 0;
            lp.y = 0;
            return lp;
        }
    }

    /**
     * The draggable button. One container holds three overlapping children: the normal icon, a
     * half-shaped stop button for side edges and a record icon for top and bottom edges. The show
     * helpers keep exactly one of them visible.
     */
    private static class GifFloatWindow extends DraggableFloatingWindow {
        private GifSavedProgressWindow savedWindow;
        private FrameLayout normalIcon;
        private FrameLayout halfLayout;
        private View halfText;
        private ImageView recordIcon;
        /**
         * The most recent pending reposition; a new one cancels it so only the latest
         * configuration change takes effect.
         */
        private GifFloatWindow.DelayedShowTask delayedShowTask;
        /**
         * A single instance, so that removeCallbacks in onStartClick can drop a start that was
         * posted but has not run yet.
         */
        private GifFloatWindow.StartRecordTask startRecordTask = new GifFloatWindow.StartRecordTask();
        private long recordStartTime;
        private boolean recordStarted = false;
        private BroadcastReceiver screenOffReceiver = new GifFloatWindow.ScreenOffReceiver();
        private View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageReporter.reportRecordStart("window");
                GifFloatWindow.this.onStartClick(v);
            }
        };
        private View.OnClickListener halfClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GifFloatWindow.this.stopRecordFrom("window");
            }
        };
        /**
         * While recording, dragging only swaps to the record icon and re-pins the button at the
         * end. When not recording, drags drive the close target, and release either tears the
         * float down or snaps it back to an edge.
         */
        private DraggableFloatingWindow.PositionListener positionListener = new DraggableFloatingWindow.PositionListener() {
            @Override
            public void onFling(float vX, float vY) {
            }

            @Override
            public void onDragBegin(WindowManager.LayoutParams wmParams) {
                if (GifFloatManager.gifRecorder != null && GifFloatManager.gifRecorder.isRecording()) {
                    GifFloatWindow.this.showRecordingIcon();
                }
            }

            @Override
            public void onDragMove(WindowManager.LayoutParams wmParams) {
                if (GifFloatManager.gifRecorder == null || !GifFloatManager.gifRecorder.isRecording()) {
                    GifFloatManager.closeWindow.updateForParams(wmParams);
                }
            }

            @Override
            public void onDragEnd(WindowManager.LayoutParams wmParams) {
                UsageReporter.reportRecordMove();
                if (GifFloatManager.gifRecorder != null && GifFloatManager.gifRecorder.isRecording()) {
                    GifFloatWindow.this.updateFloatPosition();
                }
                if (GifFloatManager.gifRecorder == null || !GifFloatManager.gifRecorder.isRecording()) {
                    // The first runnable closes the float and disables the feature; the second
                    // snaps the button back to an edge. closeWindow.runOrDefer decides which one
                    // runs.
                    GifFloatManager.closeWindow.runOrDefer(new Runnable() {
                        @Override
                        public void run() {
                            GifFloatWindow.this.restartFloat(true);
                            UsageReporter.reportExitWindow();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            GifFloatWindow.this.snapToEdgeWithoutCallback();
                        }
                    });
                }
            }
        };
        private DraggableFloatingWindow.DragStateListener dragStateListener = new DraggableFloatingWindow.DragStateListener() {
            // Attaches the close window only after the press has lasted a short while
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1 && GifFloatManager.closeWindow != null) {
                        GifFloatManager.closeWindow.attachTo(GifFloatManager.floatWindow);
                    }
                }
            };

            // The message is delayed 200 ms, and onReleased removes it, so a plain tap shorter
            // than that never shows the close target. Nothing is scheduled while recording.
            @Override
            public void onPressed() {
                if (GifFloatManager.gifRecorder == null || !GifFloatManager.gifRecorder.isRecording()) {
                    Message message = this.handler.obtainMessage();
                    message.what = 1;
                    this.handler.sendMessageDelayed(message, 200L);
                }
            }

            @Override
            public void onReleased() {
                if (GifFloatManager.gifRecorder == null || !GifFloatManager.gifRecorder.isRecording()) {
                    this.handler.removeMessages(1);
                    GifFloatManager.closeWindow.hideAnimated();
                }
            }
        };

        /**
         * Adds nothing to DragLayout; it is only the root view handed to setContent.
         */
        class GifFloatContainer extends DraggableFloatingWindow.DragLayout {
            public GifFloatContainer(Context context) {
                super(context);
            }
        }

        /**
         * Children are added in order: normal icon, half layout, then record icon on top. The half
         * layout and the record icon share halfClickListener, so tapping either one stops
         * recording, while the normal icon starts it.
         */
        public GifFloatWindow(Context context) {
            super(context);
            GifFloatContainer container = new GifFloatContainer(this.context);
            this.normalIcon = new FrameLayout(this.context);
            this.normalIcon.setOnClickListener(this.iconClickListener);
            this.normalIcon.setBackgroundResource(R.drawable.durec_gif_icon_normal);
            // The normal icon has no content of its own. This empty child sized to
            // durec_brush_size gives it the same square size the layout params use.
            this.normalIcon.addView(new FrameLayout(this.context), new FrameLayout.LayoutParams(this.context.getResources().getDimensionPixelSize(R.dimen.durec_brush_size),
                    this.context.getResources().getDimensionPixelSize(R.dimen.durec_brush_size)));
            container.addView(this.normalIcon);
            this.halfLayout = (FrameLayout) LayoutInflater.from(this.context).inflate(R.layout.durec_gif_float_half, null);
            this.halfLayout.setOnClickListener(this.halfClickListener);
            this.halfText = this.halfLayout.findViewById(R.id.gif_float_half_text);
            this.halfLayout.setVisibility(View.INVISIBLE);
            container.addView(this.halfLayout);
            this.recordIcon = new ImageView(this.context);
            this.recordIcon.setImageResource(R.drawable.durec_gif_float_record_on);
            this.recordIcon.setVisibility(View.INVISIBLE);
            this.recordIcon.setOnClickListener(this.halfClickListener);
            container.addView(this.recordIcon);
            setContent(container);
            setPositionListener(this.positionListener);
            setDragStateListener(this.dragStateListener);
        }

        /**
         * Scale is reset to 1 to undo the 0.8 shrink from showHalfFloat. The three visibilities
         * are swapped only when the normal icon is hidden, so repeated calls change nothing.
         */
        private void showFloatIcon() {
            show();
            getContentView().setScaleX(1.0F);
            getContentView().setScaleY(1.0F);
            if (this.normalIcon.getVisibility() == View.INVISIBLE) {
                this.normalIcon.setVisibility(View.VISIBLE);
                this.halfLayout.setVisibility(View.INVISIBLE);
                this.recordIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The half layout turns by the edge's rotation angle and its text by 360 minus that angle.
         * For an angle of 90 the text gets 270, so the two add to a full turn and the text stays
         * upright. The shrink to 0.8 pivots on the anchor point of the nearest edge, so the button
         * stays against that edge.
         */
        private void showHalfFloat() {
            if (this.halfLayout.getVisibility() == View.INVISIBLE) {
                this.halfLayout.setVisibility(View.VISIBLE);
                this.normalIcon.setVisibility(View.INVISIBLE);
                this.recordIcon.setVisibility(View.INVISIBLE);
            }
            this.halfLayout.setRotation(getRotationAngle());
            this.halfText.setRotation(360.0F - getRotationAngle());
            Point anchorPoint = computeAnchorPoint();
            getContentView().setPivotX(anchorPoint.x);
            getContentView().setPivotY(anchorPoint.y);
            getContentView().animate().scaleX(0.8F).scaleY(0.8F).setDuration(200L).start();
        }

        /**
         * Clears any leftover 0.8 scale before showing the record icon used on top and bottom
         * edges.
         */
        private void showRecordingIcon() {
            getContentView().setScaleX(1.0F);
            getContentView().setScaleY(1.0F);
            if (this.recordIcon.getVisibility() == View.INVISIBLE) {
                this.halfLayout.setVisibility(View.INVISIBLE);
                this.normalIcon.setVisibility(View.INVISIBLE);
                this.recordIcon.setVisibility(View.VISIBLE);
            }
        }

        private void hideAllFloat() {
            this.normalIcon.setVisibility(View.INVISIBLE);
            this.halfLayout.setVisibility(View.INVISIBLE);
            this.recordIcon.setVisibility(View.INVISIBLE);
        }

        /**
         * True only while a save strip exists and its animation has not finished.
         */
        private boolean isSavingGif() {
            return this.savedWindow != null && this.savedWindow.saving;
        }

        private boolean isRecordStarted() {
            return this.recordStarted;
        }

        /**
         * Called after a projection has been granted. A recorder that has not finished blocks a
         * new start. The order matters: the output path, both strips and the scaled size must be
         * ready before prepare, and the listener must be set before start. For example, a
         * 1920-pixel-tall screen recorded at 960 gives generateScale 2.0, so a 96-pixel bottom bar
         * becomes 48 pixels in GIF space.
         */
        private void startGifEncoding() {
            if (GifFloatManager.gifRecorder == null) {
                GifFloatManager.gifRecorder = new GifRecorder2(GIFMakerApp.getInstance());
            } else if (!GifFloatManager.gifRecorder.isFinished()) {
                Logger.log("GifFloatWindowManager", "There is another task to be tackle.");
                return;
            }

            // Reporting the foreground app happens off the main thread. It uses the last entry of
            // the two-minute list and does nothing when the list is empty or the name is empty.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    List<String> pkgs = GifFloatManager.loadRecentForegroundApps(120000, true);
                    String pkg = null;
                    if (pkgs.size() > 0) {
                        pkg = pkgs.get(pkgs.size() - 1);
                    }
                    if (!TextUtils.isEmpty(pkg)) {
                        UsageReporter.reportRecordAppStart(pkg);
                    }
                }
            });
            String gifPath = FileUtil.getRecordedDir() + File.separator + GifFloatManager.createGifFileName() + ".gif";
            GifFloatManager.GifRecordingProgressWindow recordingPbWindow = new GifFloatManager.GifRecordingProgressWindow(GIFMakerApp.getInstance());
            this.savedWindow = new GifFloatManager.GifSavedProgressWindow(GIFMakerApp.getInstance());
            Point screenSize = DeviceUtils.getRealDisplaySize(GIFMakerApp.getInstance());
            int screenHeight = screenSize.y;
            int screenWidth = screenSize.x;
            Size gifRecordSize = SizeAdjuster.adjust(new Size(screenWidth, screenHeight), AppSettings.getScreenRecResolution());
            float generateScale = (float) screenHeight / (float) gifRecordSize.getHeight();
            int bottomBarHeight = this.context.getResources().getDimensionPixelSize(R.dimen.durec_gif_float_clip_top);
            GifFloatManager.gifRecorder.setBottomBarHeight((int) ((float) bottomBarHeight / generateScale));
            // If prepare fails, the method returns before start. No strip is shown and the button
            // stays as it was, apart from the failure toast.
            try {
                GifFloatManager.gifRecorder.prepare(gifPath, gifRecordSize.getWidth(), gifRecordSize.getHeight());
            } catch (Exception e) {
                UsageReporter.reportTransFail(e.getMessage());
                ToastHelper.showLongToast(GIFMakerApp.getInstance(), R.string.dugif_fail_save_gif);
                return;
            }
            GifFloatManager.gifRecorder.setTimeLimit((int) AppSettings.getScreenRecTimeLimit());
            GifFloatManager.gifRecorder.setListener(new GifRecorder2.GifRecorderListener() {
                // Time of the previous onProgress call; 0 means none has arrived yet.
                private long lastProgressTime = 0;

                @Override
                public void onStart() {
                    Logger.log("GifFloatWindowManager", "onRecordStart");
                    GifFloatWindow.this.recordStarted = true;
                    GifFloatWindow.this.updateFloatPosition();
                    recordingPbWindow.show();
                    GifFloatWindow.this.registerShakeListener();
                    NotificationService.updateNotification(GifFloatWindow.this.context);
                    GifFloatWindow.this.registerScreenOffReceiver();
                }

                @Override
                public void onTick(int progress) {
                    Logger.log("GifFloatWindowManager", "progress:" + progress);
                    recordingPbWindow.setProgress(progress);
                }

                // updateProgress(100, 100) animates the save strip to 100 within 100 ms. That
                // meets the animator's finish condition, which opens the result screen.
                @Override
                public void onFinish(String gifPath, Bitmap frameBitmap) {
                    Logger.log("GifFloatWindowManager", "onGifCreated");
                    UsageReporter.reportRecordTime(ExifHelper.getDuration(gifPath));
                    UsageReporter.reportRecordQuality(AppSettings.getScreenRecResolution(), AppSettings.getScreenRecFps());
                    savedWindow.setSavedPath(gifPath);
                    savedWindow.setPreviewBitmap(frameBitmap);
                    savedWindow.updateProgress(100, 100);
                    //反馈GIF
                    UsageReporter.reportGifInfoFromFile("screen", gifPath);
                }

                // The screen-off receiver is removed first, so a screen off after this point
                // cannot trigger a second stop. The button is then hidden while the save strip
                // takes its place.
                @Override
                public void onStop(int reason) {
                    Logger.log("GifFloatWindowManager", "onRecordEnd");
                    GifFloatWindow.this.unregisterScreenOffReceiver();
                    GifFloatWindow.this.recordStarted = false;
                    // The toast is posted to the main thread.
                    if (reason == GifRecorder2.STOP_REASON_TIME_LIMIT) {
                        BackgroundExecutor.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast(R.string.dugif_hint_for_end_for_time_limit_reached);
                            }
                        });
                    }
                    recordingPbWindow.dismiss();
                    savedWindow.show();
                    GifFloatWindow.this.hideAllFloat();
                    GifFloatWindow.this.unregisterShakeListener();
                    NotificationService.updateNotification(GifFloatWindow.this.context);
                }

                // The first call animates over 1000 ms. Each later call animates over the time
                // elapsed since the previous one, so updates arriving 350 ms apart each take 350
                // ms and the bar keeps pace with encoding.
                @Override
                public void onProgress(int progress) {
                    Logger.log("GifFloatWindowManager", "onGifCreating" + progress);
                    long count = 1000;
                    if (lastProgressTime > 0) {
                        count = System.currentTimeMillis() - lastProgressTime;
                    }
                    savedWindow.updateProgress(progress, count);
                    lastProgressTime = System.currentTimeMillis();
                }

                // The save strip is dismissed and saving is cleared by hand, because the
                // animator's finish handler will not run. The normal icon comes back so a new
                // recording can start.
                @Override
                public void onError(int reason) {
                    // Only ERROR_IO has a name. Every other code is reported as "UNKNOW".
                    String failReason = "UNKNOW";
                    switch (reason) {
                        case GifRecorder2.ERROR_IO:
                            failReason = "too_short";
                            break;
                    }
                    UsageReporter.reportTransFail(failReason);
                    GifFloatWindow.this.savedWindow.dismiss();
                    GifFloatWindow.this.savedWindow.saving = false;
                    ToastHelper.showLongToast(GIFMakerApp.getInstance(), R.string.dugif_fail_save_gif);
                    GifFloatWindow.this.showFloatIcon();
                    GifFloatWindow.this.unregisterShakeListener();
                }
            });
            this.recordStartTime = System.currentTimeMillis();


            GifFloatManager.gifRecorder.start();
        }

        /**
         * Removal goes by the same tag that getTag returns below, so it matches the listener that
         * registerShakeListener added.
         */
        private void unregisterShakeListener() {
            ShakeDetector.removeListener("SENSOR_KEY_RECORDING");
        }

        /**
         * No listener is added when the shake setting is off. isActive follows recordStarted, so a
         * shake after onStop does nothing even if removal has not happened yet.
         */
        private void registerShakeListener() {
            if (AppSettings.isOpenShakeFunction()) {
                ShakeDetector.ShakeCallback callback = new ShakeDetector.ShakeCallback() {
                    @Override
                    public boolean isActive() {
                        return GifFloatWindow.this.isRecordStarted();
                    }

                    @Override
                    public void onShake() {
                        GifFloatWindow.this.stopRecordFrom("shake");
                        DeviceUtils.vibrate();
                    }

                    @Override
                    public String getTag() {
                        return "SENSOR_KEY_RECORDING";
                    }
                };
                ShakeDetector.addListener(callback);
            }
        }

        private void stopGifRecorder() {
            // Guarded by isRecording, so repeated stop requests from shake, screen off,
            // notification and tap do nothing once stopped. A user stop ends the recording without
            // the time-limit toast.
            if (GifFloatManager.gifRecorder != null && GifFloatManager.gifRecorder.isRecording()) {
                GifFloatManager.gifRecorder.stop(GifRecorder2.STOP_REASON_USER_REQ);
            }

        }

        /**
         * SCREEN_OFF is delivered only to receivers registered at runtime, so it is registered in
         * onStart and removed in onStop or dismiss.
         */
        private void registerScreenOffReceiver() {
            IntentFilter screenOffFilter = new IntentFilter();
            screenOffFilter.addAction("android.intent.action.SCREEN_OFF");
            screenOffFilter.setPriority(1000);
            this.context.registerReceiver(this.screenOffReceiver, screenOffFilter);
        }

        /**
         * The pivot sits at the middle of the side that touches the nearest edge. Edge 0 uses the
         * top center, 1 the left middle, 2 the right middle and 3 the bottom center. Any other
         * value leaves the point at 0,0.
         */
        private Point computeAnchorPoint() {
            Point point = new Point();
            switch (getNearestEdge()) {
                case 0:
                    point.x = getWidth() / 2;
                    point.y = 0;
                    break;
                case 1:
                    point.x = 0;
                    point.y = getHeight() / 2;
                    break;
                case 2:
                    point.x = getWidth();
                    point.y = getHeight() / 2;
                    break;
                case 3:
                    point.x = getWidth() / 2;
                    point.y = getHeight();
            }

            return point;
        }

        /**
         * The normal icon is restored before the stop, so the button looks right even when no
         * recording is running and stopGifRecorder does nothing.
         */
        private void stopRecordFrom(String from) {
            showFloatIcon();
            UsageReporter.reportRecordStop(from);
            stopGifRecorder();
        }

        /**
         * Removing before posting means several taps within one frame lead to a single projection
         * request. The local "start_click" broadcast tells other in-app listeners that a start was
         * asked for.
         */
        private void onStartClick(View v) {
            v.removeCallbacks(this.startRecordTask);
            v.post(this.startRecordTask);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("start_click"));
        }

        /**
         * After a configuration change, the reposition waits 500 ms and then moves the button to x
         * 0 at half the new screen height. For example, a height of 1080 after rotation gives y
         * 540. Only a showing window is repositioned, and any earlier pending task is cancelled.
         */
        private void updatePosition() {
            int y = ScreenUtils.getScreenHeight(this.context) * 1 / 2;
            if (isShowing()) {
                if (this.delayedShowTask != null) {
                    this.delayedShowTask.cancel();
                }

                this.delayedShowTask = new DelayedShowTask(0, y);
                BackgroundExecutor.executeDelayed(this.delayedShowTask, 500);
            }
        }

        /**
         * Only acts while recording. On edges 0 and 3 the y position is pinned to the margin or to
         * the bottom limit and the record icon is shown. On the side edges x is pinned and the
         * half button is shown.
         */
        private void updateFloatPosition() {
            if (GifFloatManager.gifRecorder != null && GifFloatManager.gifRecorder.isRecording()) {
                int edge = this.getNearestEdge();
                if (edge == 0 || edge == 3) {
                    layoutParams.y = (edge == 0 ? getScreenMargin() : getMaxY() - getHeight());
                    show();
                    showRecordingIcon();
                } else {
                    layoutParams.x = (edge == 1 ? getMargin() : getMaxX() - getWidth());
                    show();
                    showHalfFloat();
                }
            }
        }

        public void onConfigurationChanged(Configuration newConfig) {
            this.updatePosition();
        }

        /**
         * The "gif" tag removed here pairs with addTag in showFloatWindow. Passing false dismisses
         * the windows but leaves the feature enabled.
         */
        public void restartFloat(boolean immediate) {
            GifFloatManager.closeWindow.removeTag("gif");
            GifFloatManager.closeWindow.dismiss();
            this.dismiss();
            if (immediate) {
                GifFloatManager.disableGifFloat(this.context);
            }

        }

        /**
         * While recording with the hide setting on, every show call is turned into dismiss,
         * including those from updateFloatPosition and showFloatIcon. The button then stays off
         * screen until recordStarted is cleared.
         */
        @Override
        public void show() {
            if (this.recordStarted && AppSettings.isHideFloatingWindowWhenScreenRec()) {
                this.dismiss();
            } else {
                super.show();
            }
        }

        /**
         * Dismissing also removes the screen-off receiver, so a dismissed button no longer stops a
         * recording when the screen turns off.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            this.unregisterScreenOffReceiver();
        }

        @Override
        protected String getTag() {
            return "gif-encoder";
        }

        @Override
        public WindowManager.LayoutParams createLayoutParams() {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(getWindowType(this.context));
            lp.format = 1;
            lp.flags = 296;
            int size = this.context.getResources().getDimensionPixelSize(R.dimen.durec_brush_size);
            lp.width = size;
            lp.height = size;
            lp.gravity = 51;
            lp.x = 0;
            lp.y = ScreenUtils.getScreenHeight(this.context) / 2 + 50;
            return lp;
        }

        /**
         * Called from both onStop and dismiss, often when nothing is registered. The exception
         * Android throws in that case is ignored.
         */
        public void unregisterScreenOffReceiver() {
            try {
                this.context.unregisterReceiver(this.screenOffReceiver);
            } catch (Exception ignored) {
            }
        }

        /**
         * Turns a screen off into a stop reported as "screen"; the action check guards against
         * other broadcasts.
         */
        private class ScreenOffReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    GifFloatWindow.this.stopRecordFrom("screen");
                }

            }
        }

        /**
         * Runs on the view's post. When the projection request returns no projection, the normal
         * icon comes back; otherwise recording starts.
         */
        private class StartRecordTask implements Runnable {
            @Override
            public void run() {
                RecordPermissionManager.requestProjection(GIFMakerApp.getInstance(), new RecordPermissionManager.PermissionCallback() {
                    @Override
                    public void onResult(RecordPermissionManager.ProjectionHolder holder) {
                        if (holder.projection == null) {
                            GifFloatWindow.this.showFloatIcon();
                        } else {
                            GifFloatWindow.this.startGifEncoding();
                        }

                    }
                });
            }
        }

        /**
         * The cancelled flag is checked at run time because cancel does not remove an already
         * scheduled run. The task also does nothing once the window is no longer showing.
         */
        private class DelayedShowTask implements Runnable {
            boolean cancelled;
            private final int x;
            private final int y;

            public DelayedShowTask(int x, int y) {
                this.cancelled = false;
                this.x = x;
                this.y = y;
            }

            public void cancel() {
                this.cancelled = true;
            }

            @Override
            public void run() {
                if (!this.cancelled && GifFloatWindow.this.isShowing()) {
                    GifFloatWindow.this.moveTo(this.x, this.y);
                    // After snapping to the nearest edge, updateFloatPosition picks the matching
                    // pinned position and icon if a recording is under way.
                    GifFloatWindow.this.snapToEdge(new DraggableFloatingWindow.OnFinishedListener() {
                        @Override
                        public void onFinished() {
                            GifFloatWindow.this.updateFloatPosition();
                        }
                    });
                }
            }
        }
    }
}
