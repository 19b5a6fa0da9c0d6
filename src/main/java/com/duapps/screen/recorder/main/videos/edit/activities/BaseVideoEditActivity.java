/*
 * Runs the shared flow behind the GIF editing screens: it reads the input paths, edit type and
 * back-to-home flag from the starting intent, builds the screen, and decodes the input on a
 * background thread. Decoding and then the subclass's own preparation both drive one loading bar
 * and one percentage label. The finished FrameSource goes to the subclass through
 * onEditResultReady, and the player callbacks are forwarded to overridable hooks. The field editor
 * is shared between the decoding thread and the UI thread, so the back key can cancel a decode
 * that is still running.
 */
package com.duapps.screen.recorder.main.videos.edit.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.decoder.ImageDecoder;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.decoder.GifFileDecoder;
import com.duapps.gifmaker.decoder.ImageSetDecoder;
import com.duapps.gifmaker.decoder.VideoFileDecoder;
import com.duapps.gifmaker.source.FrameSource;
import com.duapps.gifmaker.ui.activity.BaseActivity;
import com.duapps.gifmaker.ui.view.DuActionBar;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfoManager;
import com.duapps.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.duapps.screen.recorder.utils.SizeAdjuster;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.util.Locale;

/**
 * Base video edit activity.
 * Defines and encapsulates lifecycle.
 * Stopping or resumming video player is here.
 */
public abstract class BaseVideoEditActivity extends BaseActivity {

    /**
     * Takes "gifeditor", "pic2gif" or "video2gif", and picks the decoder, the failure message,
     * whether the size check runs and how much of the loading bar decoding uses.
     */
    protected String editType;
    /**
     * Stays null until a decode succeeds, and is then taken from the result's URI.
     */
    private String outputPath;
    private String[] inputPaths;

    private VideoEditPlayer videoPlayer;
    private FrameSource editResult;
    private FrameLayout toolsPanel;
    private View loadingView;
    private ProgressBar loadingProgressBar;
    private TextView loadingText;
    private ViewGroup rootView;
    // false until the player has been prepared once
    private boolean playerReady;
    /**
     * Is non-null only while runEditor is decoding, which is how onBackPressed tells that a decode
     * can still be cancelled.
     */
    private ImageDecoder editor;
    /**
     * Read from the intent; when true, finish() opens the main activity in place of the normal
     * finish.
     */
    private boolean backToHome = false;

    /**
     * Any type not matched below keeps the video message, so "video2gif" and unknown types share
     * the same text.
     */
    private int getOpenFailMessageRes() {
        int messageDialog = R.string.dugif_fail_open_video;
        switch (editType) {
            case "gifeditor":
                messageDialog = R.string.dugif_fail_open_gif;
                break;
            case "pic2gif":
                messageDialog = R.string.dugif_fail_open_image;
                break;
            case "video2gif":
                break;
        }
        return messageDialog;
    }

    /**
     * Blocks the calling background thread until decode returns. It publishes the decoder in
     * editor for the duration and returns whatever decode returns, including null.
     */
    private FrameSource runEditor() {
        editor = null;
        // create proper decoder
        switch (editType) {
            case "gifeditor":
                editor = new GifFileDecoder();
                break;
            case "pic2gif":
                editor = new ImageSetDecoder(1000L);
                break;
            case "video2gif":
                editor = new VideoFileDecoder();
                break;
            default:
                Logger.info(editType + " not support");
                break;
        }

        // share of the loading progress taken by decoding
        final float progressWeight = "video2gif".equals(editType)
                ? .1f : .9f;

        FrameSource result = editor.decode(inputPaths, new ProgressListener() {
            @Override
            public void onProgress(final int current, final int all) {
                Logger.debug("VideoEditWithPlayerActivity", current + ":" + all);
                int progress = loadingProgressBar.getMax() * current / all;

                //make 100 explicit
                if (current == all) {
                    progress = 100;
                }

                // Example: bar max 100, current 5 of all 10 gives progress 50, shown as 5 for
                // "video2gif" (weight .1) or 45 for the other types (weight .9). Video decoding
                // therefore leaves most of the bar to the preparation stage.
                final int showProgress = (int) (progress * progressWeight);

                // The listener can be called off the UI thread, and views may only be changed on
                // the UI thread, so the update is posted there.
                BackgroundExecutor.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("VideoEditWithPlayerActivity", showProgress + " final show val");
                        loadingProgressBar.setProgress(showProgress);
                        loadingText.setText(String.format(Locale.US, "%d%%", showProgress));
                    }
                });
            }
        });
        // Clearing editor once decoding returns makes a later back press go to the save-confirm or
        // finish logic rather than calling cancel.
        editor = null;
        return result;
    }

    /**
     * Offers two choices: saving runs saveEdit(), and declining finishes the activity. A touch
     * outside only dismisses the dialog, so the user stays on the screen.
     */
    private void showSaveConfirmDialog() {
        final BaseDialog saveGifDialog = new BaseDialog(this);
        saveGifDialog.setShowCloseButton(false);
        saveGifDialog.setShowTitle(false);
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_smile);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.dugif_save_gif_confirm);

        saveGifDialog.setView(view);
        saveGifDialog.setPositiveButton(R.string.dugif_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UsageReporter.reportSaveGifClick("dialog");
                saveEdit();
            }
        });

        saveGifDialog.setNegativeButton(R.string.dugif_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        saveGifDialog.setCanceledOnTouchOutside(true);
        saveGifDialog.show();
    }

    protected ViewGroup getRootView() {
        return rootView;
    }

    public VideoEditPlayer getVideoPlayer() {
        return videoPlayer;
    }

    /**
     * Can be called from any thread, because the toast, the hiding of the loading view and
     * finish() are all posted to the UI thread.
     */
    void showOpenFailureAndFinish() {
        int messageDialog = R.string.dugif_fail_open_video;
        switch (editType) {
            case "gifeditor":
                messageDialog = R.string.dugif_fail_open_gif;
                break;
            case "pic2gif":
                messageDialog = R.string.dugif_fail_open_image;
                break;
            case "video2gif":
                messageDialog = R.string.dugif_fail_open_video;
        }
        final int failMessage = messageDialog;

        BackgroundExecutor.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showLongToast(
                        BaseVideoEditActivity.this.getApplicationContext(),
                        failMessage);
                loadingView.setVisibility(View.GONE);
                BaseVideoEditActivity.this.finish();
            }
        });
    }

    /**
     * Run task immediately in backend thread.
     * Error cause to finish() and add toast;
     * Cancelled literally causes finish() only;
     * When done, set outputPath
     */
    protected void runEditorInBackground() {

        // Taken before the task is queued, so the cancel timing reported below also counts the
        // time the task spent waiting to run.
        final long loadBegin = System.currentTimeMillis();
        Runnable runnablePrepare = new Runnable() {
            @Override
            public void run() {
                // valid size check is only for gifs and pics
                if (("gifeditor".equals(editType)
                        || "pic2gif".equals(editType))
                        && (!SizeAdjuster.isValid(SizeAdjuster.fromPath(inputPaths[0])))) {
                    // show toast and finish
                    BaseVideoEditActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(BaseVideoEditActivity.this,
                                    R.string.dugif_size_small_error);
                            BaseVideoEditActivity.this.finish();
                        }
                    });
                    return;
                }

                try {
                    // Any exception thrown while decoding is reported with its message and the
                    // edit type, and the activity then closes with the type's failure toast.
                    editResult = runEditor();
                } catch (Exception e) {
                    Logger.debug("VideoEditWithPlayerActivity", "file error", e);
                    UsageReporter.reportLoadingFailed(String.format(Locale.US, "error:%s for type:%s",
                            e.getMessage(), editType));
                    showOpenFailureAndFinish();
                    return;
                }

                // A null result counts as a cancel. Only the elapsed time is reported, and the
                // activity closes without any toast.
                if (editResult == null) {
                    long elapsedTime = System.currentTimeMillis() - loadBegin;
                    UsageReporter.reportLoadingTime("result_cancel", elapsedTime);
                    BaseVideoEditActivity.this.finish();
                } else {
                    // An outputPath set earlier in this run is kept; only a null one is replaced
                    // by the path of the decoded result.
                    if (outputPath == null) {
                        outputPath = editResult.getUri().getPath();
                    }

                    // Read after decoding has finished, so preparing continues from decoding's
                    // share. Example: start 90, max 100, current 1 of all 2 gives 95. min caps it
                    // at max. all must be non-zero.
                    final int startProgress = loadingProgressBar.getProgress();
                    final int max = loadingProgressBar.getMax();
                    // Runs on the background thread, so subclasses must post any view work to the
                    // UI thread. The listener fills the rest of the bar from wherever decoding
                    // left it.
                    onEditResultReady(editResult, new ProgressListener() {
                        @Override
                        public void onProgress(final int current, final int all) {
                            BackgroundExecutor.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("VideoEditWithPlayerActivity",
                                            "input prepare = " + current + " : all = " + all);
                                    int progress = startProgress + (max - startProgress) * current / all;
                                    progress = Math.min(progress, max);
                                    loadingProgressBar.setProgress(progress);
                                    loadingText.setText(String.format(Locale.US, "%d%%", progress));
                                }
                            });
                        }
                    });
                }
            }
        };
        BackgroundExecutor.execute(runnablePrepare);
    }

    /**
     * Gets the decoded frames along with a listener that the subclass reports its own preparation
     * progress to, so it can finish filling the bar.
     */
    protected abstract void onEditResultReady(FrameSource result, ProgressListener prepareListener);

    /**
     * These four hooks do nothing by default. Subclasses override the ones they need to react to
     * the player events forwarded from initVideoPlayer.
     */
    protected void onPlayerVideoSizeChanged(ExoMediaPlayer player, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    protected void onPlayerRendered(VideoEditPlayer player) {
    }

    protected void onPlayerError(VideoEditPlayer player, Exception error) {
    }

    protected void onPlayerPlayingChanged(VideoEditPlayer player, boolean isPlaying) {
    }

    private void initLoadingView() {
        loadingView = findViewById(R.id.edit_video_loading);
        loadingView.setVisibility(View.VISIBLE);
        loadingProgressBar = (ProgressBar) findViewById(R.id.edit_video_loading_progress_bar);
        loadingText = (TextView) loadingView.findViewById(R.id.edit_video_loading_text);
    }

    public void setToolLayout(int resId) {
        toolsPanel.removeAllViews();
        LayoutInflater.from(this).inflate(resId, toolsPanel, true);
    }

    private void initActionBar() {
        DuActionBar actionBar = (DuActionBar) findViewById(R.id.actionbar);
        actionBar.setShowTitle(true);

        View saveView = findViewById(R.id.save_btn);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save clicks are ignored while the loading overlay is showing, so saveEdit()
                // never runs before decoding and preparation have finished.
                boolean loadingViewResult = BaseVideoEditActivity.this.loadingView.getVisibility() == View.VISIBLE;
                if (!loadingViewResult) {
                    UsageReporter.reportSaveGifClick("edit");
                    saveEdit();
                }
            }
        });

        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        actionBar.setTitle(getTitleRes());
    }

    /**
     * Initialize video player and its listeners.
     */
    private void initVideoPlayer() {
        // Reset on every init, so the first prepare after init is reported differently from any
        // later one.
        playerReady = false;

        videoPlayer = (VideoEditPlayer) findViewById(R.id.edit_video_player);
        videoPlayer.setFullScreenButtonVisible(false);
        videoPlayer.setAutoHide(false);
        videoPlayer.enableRenders(new String[]{"BaseTimeRender"});

        videoPlayer.addPreparedListener(new ExoMediaPlayer.PreparedListener() {
            @Override
            public void onPrepared(ExoMediaPlayer mp) {
                loadingView.setVisibility(View.GONE);
                // Passes the old value: the first prepare reports false and every later prepare
                // reports true, because the flag is only set after the call.
                BaseVideoEditActivity.this.onPlayerPlayingChanged(videoPlayer, playerReady);
                playerReady = true;
            }
        });

        videoPlayer.addCompletionListener(new ExoMediaPlayer.CompletionListener() {
            @Override
            public void onCompletion(ExoMediaPlayer mp) {
                onPlayerRendered(videoPlayer);
            }
        });

        videoPlayer.addErrorListener(new ExoMediaPlayer.ErrorListener() {
            @Override
            public boolean onError(ExoMediaPlayer mp, final Exception error) {
                // The overlay is hidden before the error dialog appears so the dialog is not
                // covered. Returning true marks the error as handled.
                loadingView.setVisibility(View.GONE);

                showOpenErrorDialog();
                BaseVideoEditActivity.this.onPlayerError(videoPlayer, error);
                return true;
            }
        });

        videoPlayer.addVideoSizeListener(new ExoMediaPlayer.VideoSizeListener() {
            @Override
            public void onVideoSizeChanged(ExoMediaPlayer mp, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                BaseVideoEditActivity.this.onPlayerVideoSizeChanged(mp, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }
        });
    }

    private void showOpenErrorDialog() {
        // Showing a dialog for a destroyed activity fails, so in that case nothing is shown.
        if (!isDestroyed()) {
            int dialogTitle = getOpenFailMessageRes();
            // create dialog first
            final BaseDialog errDialog = new BaseDialog(this);
            errDialog.setShowCloseButton(false);
            errDialog.setShowTitle(false);
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
            ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
            view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.emoji_message)).setText(dialogTitle);

            errDialog.setView(view);
            errDialog.setPositiveButton(android.R.string.VideoView_error_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // Because finishing happens on dismiss, both the button and a back-key cancel close
            // the activity.
            errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    BaseVideoEditActivity.this.finish();
                }
            });
            // prevent cancel on touch outside
            errDialog.setCanceledOnTouchOutside(false);
            errDialog.show();
        }
    }

    @Override
    public void finish() {
        if (backToHome) {
            UsageReporter.reportGuideBack("editpage", "back");
            openMainActivity();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onPreInit() {
        Intent starter = getIntent();
        inputPaths = starter.getStringArrayExtra("extra_path");
        editType = starter.getStringExtra("extra_type");
        // A missing flag defaults to false, so the activity finishes normally.
        backToHome = starter.getBooleanExtra("back_to_home", false);

        // verify path type
        if (inputPaths == null || inputPaths.length == 0
                || !ExifHelper.isValidFile(inputPaths[0])) {
            // Bad input is only reported and posted for finishing. The method does not return
            // early, and views are still set up after it.
            UsageReporter.reportLoadingFailed("bad input for " + editType);
            showOpenFailureAndFinish();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.durec_video_edit_with_player_activity);
        DeviceUtils.makeStatusBarTransparent(this);
        initActionBar();

        rootView = (ViewGroup) findViewById(R.id.root);
        toolsPanel = (FrameLayout) findViewById(R.id.edit_video_tools_panel);
        initLoadingView();
        initVideoPlayer();
    }

    @Override
    protected void onPostInit() {
    }

    @Override
    public void onBackPressed() {
        // Copied to a local because the background thread can set the field to null between the
        // check and the cancel call.
        ImageDecoder runningEditor = editor;
        // There are three outcomes. A running decode is cancelled and the background task then
        // handles the result. Subclasses that don't need a confirmation, or an activity already
        // finishing and destroyed, finish at once. Otherwise the save-confirm dialog is shown.
        if (runningEditor != null) {
            runningEditor.cancel();
        } else if (!needsSaveConfirm() || (isFinishing() && isDestroyed())) {
            finish();
        } else {
            showSaveConfirmDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (videoPlayer != null) {
            videoPlayer.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The player is released on every pause, so onResume must load it again before anything
        // can play.
        if (videoPlayer != null) {
            videoPlayer.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (videoPlayer == null) {
            Logger.debug("VideoEditWithPlayerActivity", "mVideoPlayer == null");
            return;
        }

        // Hands the player its own copy of the shared edit info, so changes made through the
        // player don't touch the managed instance.
        videoPlayer.setVideoEditPlayerInfo(VideoEditPlayerInfoManager.getCopy());

        if (shouldAutoPlayOnResume()) {
            // Skipped when a subclass returns false from shouldAutoPlayOnResume; the player then
            // stays released after a pause.
            videoPlayer.resetPlayer();
        }
    }

    /**
     * Replaces all current tool views with the given one, just as setToolLayout does with an
     * inflated layout.
     */
    public void setToolContent(View view) {
        toolsPanel.removeAllViews();
        toolsPanel.addView(view);
    }

    /**
     * Whether the player is restarted when the activity resumes. True by default.
     */
    protected boolean shouldAutoPlayOnResume() {
        return true;
    }

    protected abstract void saveEdit();

    /**
     * Title display on the action bar.
     */
    protected abstract int getTitleRes();

    protected abstract boolean needsSaveConfirm();

    protected FrameSource getEditResult() {
        return editResult;
    }
}
