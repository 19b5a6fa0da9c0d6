/*
 * Turns a loaded video or GIF source into an edited GIF, using four tab pages: trim, speed, crop
 * and captions. All four read and write one shared VideoEditPlayerInfo: each edit takes a copy
 * from VideoEditPlayerInfoManager.getCopy, changes it and stores it back with update. initViews
 * builds the progress overlay, the trim-range playback guards and the tabs, then starts the
 * background load. onEditResultReady then grabs thumbnails for the trim page and hands the source
 * path to the player. Seek and play requests wait in pendingAction until the player reports a
 * video size. Saving checks the edits, proposes fps and size in a dialog, encodes on a background
 * thread, checks the written GIF and opens the result screen.
 */
package com.duapps.screen.recorder.main.videos.edit.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.SeekBar;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.edit.gif.EditGifEncoder;
import com.duapps.gifmaker.callback.FrameListener;
import com.duapps.gifmaker.encoder.BasicEncoder;
import com.duapps.gifmaker.encoder.FileGifEncoder;
import com.duapps.gifmaker.source.FrameSource;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.duapps.screen.recorder.main.videos.EditResultActivity;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.CaptionUtils;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.CaptionWall;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.font.FontStore;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfoManager;
import com.duapps.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;
import com.duapps.screen.recorder.main.videos.edit.tabs.CaptionTab;
import com.duapps.screen.recorder.main.videos.edit.tabs.CropTab;
import com.duapps.screen.recorder.main.videos.edit.tabs.SpeedTab;
import com.duapps.screen.recorder.main.videos.edit.tabs.TrimPage;
import com.duapps.screen.recorder.main.videos.share.ShareCuttingLayout;
import com.duapps.screen.recorder.media.ThumbGrabber;
import com.duapps.screen.recorder.decoration.timeline.DecorationTimeline;
import com.duapps.screen.recorder.media.video.effect.decoration.item.DecorationConfig;
import com.duapps.screen.recorder.media.video.effect.decoration.item.text.TextConfig;
import com.duapps.gifmaker.ui.view.DuViewPager;
import com.duapps.screen.recorder.ui.DuTabLayout;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.BitmapUtils;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.duapps.screen.recorder.utils.Size;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fills in the base activity's hooks for load results, player events, saving and lifecycle, and
 * adds the tab pages and the GIF encoding around them.
 */
public class VideoEditActivity extends BaseVideoEditActivity {

    private DuViewPager viewPager;
    /**
     * The list order fixes each tab's index: 0 trim, 1 speed, 2 crop, 3 captions. The casts in
     * getTab callers (TrimPage, CropTab, CaptionTab) depend on this order.
     */
    private ArrayList<BaseEditPage> tabs;
    /**
     * Downscaled frames from captureFrames, handed to the trim page once loading finishes;
     * onDestroy drops the reference.
     */
    public List<Bitmap> thumbs;

    /**
     * Holds one player action deferred until readyForActions is true. seekTo and
     * playFromStartWhenReady share it, so a newer action replaces an older one that has not run
     * yet.
     */
    AtomicReference<Runnable> pendingAction = new AtomicReference<>();
    /**
     * Set in initViews just before the tabs and load start; onEditResultReady reports the time
     * elapsed since then.
     */
    private long loadStartTime;
    /**
     * Set when saveGif starts; every success, failure or cancel report sends the time elapsed
     * since then.
     */
    private long saveStartTime;

    /**
     * Installs two listeners on the player, and both read trimInfo fresh through getCopy on every
     * event. Trim edits therefore take effect at once, and when trimInfo is null playback is not
     * constrained at all.
     */
    private void keepPlaybackInTrimRange() {
        final VideoEditPlayer player = getVideoPlayer();
        player.setPauseOnComplete(false);
        player.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Records whether the player was playing when the drag began, so that only a drag that
            // paused playback restarts it afterwards.
            boolean resumeAfterSeek = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VideoEditPlayerInfo copy = VideoEditPlayerInfoManager.getCopy();
                // Programmatic changes are ignored, including the setProgress calls below, because
                // SeekBar reports them with fromUser false.
                if (!fromUser || copy.trimInfo == null) {
                    return;
                }

                // Keep the user's seek inside the trimmed range
                if (progress >= copy.trimInfo.endTime) {
                    // Example: with a trim of 2000 to 5000, a drag to 6000 snaps to 5000 and a
                    // drag to 1500 snaps to 2000; a value equal to the end also maps to the end.
                    seekBar.setProgress((int) copy.trimInfo.endTime);
                } else if (progress < copy.trimInfo.startTime) {
                    seekBar.setProgress((int) copy.trimInfo.startTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Logger.debug("VideoEditActivity", "make paused");
                // Pausing only when playing means a user who had paused before dragging is not
                // started again on release.
                if (player.isPlaying()) {
                    resumeAfterSeek = true;
                    player.pausePlayback();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Logger.debug("VideoEditActivity", "leave");
                if (resumeAfterSeek) {
                    resumeAfterSeek = false;
                    Logger.debug("VideoEditActivity", "make start");
                    // Playback resumes through playFromStart, not by resuming at the dragged
                    // position.
                    player.playFromStart();
                }
            }
        });

        player.addProgressListener(new BaseVideoEditPlayer.ProgressListener() {
            @Override
            public void onProgress(final int current, int percent) {
                // A percent of -1 is skipped, so no trim correction happens for that report.
                if (percent == -1) {
                    return;
                }
                VideoEditPlayerInfo copy = VideoEditPlayerInfoManager.getCopy();
                // -1 marks "no seek needed". Any trim position is zero or more, so the check below
                // can tell the cases apart.
                long trimTo = -1;
                if (copy.trimInfo != null) {
                    // Loop back to the trim start while playing, otherwise clamp to the trimmed range
                    if (current >= copy.trimInfo.endTime) {
                        if (player.isPlaying()) {
                            Logger.debug("VideoEditActivity", "playing");
                            trimTo = copy.trimInfo.startTime;
                        } else {
                            trimTo = copy.trimInfo.endTime;
                        }
                    } else if (current < copy.trimInfo.startTime) {
                        trimTo = copy.trimInfo.startTime;
                    }
                    if (trimTo >= 0) {
                        final long pos = trimTo;
                        // The seek goes through runOnUiThread, which runs it at once on the UI
                        // thread or posts it there from any other thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                player.seekAndNotify((int) pos);
                            }
                        });
                    }
                }
            }
        });


    }

    /**
     * Pages and their title resources go into two parallel lists in the same order. The adapter
     * pairs them by index, and getTab relies on these indices.
     */
    private void setupTabs() {
        final List<Integer> tabTitles = new ArrayList<>();
        tabs = new ArrayList<>();

        tabs.add(createTrimTab());
        tabTitles.add(R.string.dugif_duration);

        tabs.add(createSpeedTab());
        tabTitles.add(R.string.dugif_speed);

        tabs.add(createCropTab());
        tabTitles.add(R.string.dugif_crop);

        tabs.add(createTextTab());
        tabTitles.add(R.string.dugif_texts);

        viewPager = (DuViewPager) findViewById(R.id.view_pager);
        assert viewPager != null;
        viewPager.setScrollable(false);

        viewPager.setAdapter(new TitledPagerAdapter(this, tabs, tabTitles));
        // With a limit of 4, the ViewPager keeps all four pages alive, so a page's views and edits
        // survive switching tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            // Starts from the pager's current item, so the first selection hides the page that was
            // really showing.
            int lastPosition = viewPager.getCurrentItem();

            @Override
            public void onPageSelected(int state) {
                // Each selection reports the new page, tells the previous page it is hidden and
                // the new one it is shown, then remembers the new index for the next switch.
                UsageReporter.reportEditPageEvent(tabs.get(state).getTabName());
                tabs.get(lastPosition).onTabHidden();
                tabs.get(state).onTabShown();
                lastPosition = state;
            }
        });
        DuTabLayout tabBar = (DuTabLayout) findViewById(R.id.tab_bar);
        assert tabBar != null;
        tabBar.setupWithViewPager(viewPager);
        // Reports the first page once here, because onPageSelected does not fire for the page
        // shown at start.
        UsageReporter.reportEditPageEvent(tabs.get(0).getTabName());
    }

    private BaseEditPage createTrimTab() {
        return new TrimPage(this, getVideoPlayer());
    }

    private BaseEditPage createSpeedTab() {
        return new SpeedTab(this);
    }

    private BaseEditPage createCropTab() {
        return new CropTab(this, getVideoPlayer());
    }

    private BaseEditPage createTextTab() {
        return new CaptionTab(this, getVideoPlayer());
    }

    private ShareCuttingLayout progressView;

    /**
     * The overlay is created hidden and attached to the root view. saveGif, onBackPressed,
     * onDestroy and shouldAutoPlayOnResume all use it.
     */
    private void addProgressView() {
        progressView = new ShareCuttingLayout(this);
        progressView.setProgressText(R.string.dugif_saving_loading_hint);
        progressView.hide();
        getRootView().addView(progressView);
    }

    SavingSettingDialog saveDialog;

    /**
     * The dialog is created once and reused, so its listener and sizes are set again on every
     * call. It opens only when the cropped output is at least 10 px in both directions.
     */
    private void showSaveDialog() {
        if (saveDialog == null) {
            saveDialog = new SavingSettingDialog(this);
        }
        VideoEditPlayerInfo playerInfo = VideoEditPlayerInfoManager.getCopy();
        // With no speed edit the speed counts as 1, so the duration is the source duration
        // unchanged.
        float speed = playerInfo.speedInfo != null ? playerInfo.speedInfo.speed : 1f;
        FrameSource frameSource = getEditResult();

        float duration = frameSource.getDuration() / speed;
        // Example: a duration of 5000 at speed 2 gives 2500; 50 source frames give ceil(50 * 1000
        // / 2500) = 20 fps, which the cap below cuts to 10. If the first figure is zero or less,
        // the frame count is used in the same formula instead.
        int fps = (int) Math.ceil(frameSource.getSourceFrames() * 1000 / duration);
        if (fps <= 0) {
            fps = (int) Math.ceil(frameSource.getFrameCount() * 1000 / duration);
        }
        fps = fps > 10 ? 10 : fps;
        saveDialog.setRequestedFps(fps);

        RectF crop = ((CropTab) getTab(2)).getCropInfo();
        // The crop rect is read as fractions of the frame. Example: a width fraction of 0.5 on a
        // 640-wide source gives 320 px.
        int width = (int) (crop.width() * frameSource.getWidth());
        int height = (int) (crop.height() * frameSource.getHeight());
        if (width < 10 || height < 10) {
            ToastHelper.showLongToast(this, R.string.dugif_size_small_error);
            return;
        }

        saveDialog.setSaveListener(new SavingSettingDialog.SaveSettingsListener() {
            @Override
            public void onSave(int fps, int width, int height, int quality) {
                UsageReporter.reportSaveGif();
                saveGif(fps, width, height, quality);
            }
        });
        saveDialog.setInputSize(width, height);
        saveDialog.show();
        UsageReporter.reportSaveGifClick("1");
    }

    /**
     * Truncates to a multiple of 100 by integer division: 1234 becomes 1200 and 99 becomes 0.
     */
    private long roundDownToHundred(long time) {
        return (time / 100) * 100;
    }

    /**
     * Builds and configures one EditGifEncoder from the dialog's choices and the shared edit info,
     * shows the progress overlay, then encodes on a background thread.
     */
    private void saveGif(int fps, int width, int height, int quality) {
        UsageReporter.reportGifQuality(quality);
        saveStartTime = System.currentTimeMillis();

        FrameListener frameListener;
        // Quality 0 selects FileGifEncoder. Quality 1 and any other value select BasicEncoder with
        // different arguments.
        if (quality == 0) {
            frameListener = new FileGifEncoder();
        } else if (quality == 1) {
            frameListener = new BasicEncoder(6, 7, 6);
        } else {
            frameListener = new BasicEncoder(4, 5, 4);
        }
        final EditGifEncoder gifEncoder = new EditGifEncoder(frameListener);
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the encoder lets encode return without reaching current == all, so
                // finished stays false and the run counts as a cancel.
                gifEncoder.stop();
            }
        });

        ((CaptionTab) getTab(3)).syncSubtitles();
        VideoEditPlayerInfo playerInfo = VideoEditPlayerInfoManager.getCopy();

        RectF crop = ((CropTab) getTab(2)).getCropInfo();
        if (crop != null) {
            gifEncoder.setCropRect(crop);
        }
        if (playerInfo.speedInfo != null) {
            gifEncoder.setSpeed(playerInfo.speedInfo.speed);
        }
        if (playerInfo.trimInfo != null) {
            long start = roundDownToHundred(playerInfo.trimInfo.startTime);
            // Example: a trim of 1234 to 5678 becomes the range 1200 to 5601.
            long end = roundDownToHundred(playerInfo.trimInfo.endTime) + 1;
            gifEncoder.setTimeRange(new Pair<>(start, end));
        }
        if (playerInfo.subtitleInfo != null) {
            List<VideoEditPlayerInfo.SubtitleItem> items = playerInfo.subtitleInfo.items;
            if (items != null && items.size() > 0) {
                List<DecorationConfig> converted = new ArrayList<>();
                for (VideoEditPlayerInfo.SubtitleItem item : items) {
                    DecorationConfig<TextConfig> config = new DecorationConfig<>();
                    // Centre and text size are fractions of the frame.
                    config.ratio = true;
                    config.centerX = item.centerX;
                    config.centerY = item.centerY;
                    // The caption rotation is passed with its sign flipped.
                    config.rotation = -item.rotate;
                    // Both ends are rounded to 100 and then multiplied by 1000; example: 2345 to
                    // 4567 becomes 2300000 to 4500000.
                    config.range = new Pair<>(
                            roundDownToHundred(item.startTime) * 1000,
                            roundDownToHundred(item.endTime) * 1000
                    );

                    TextConfig style = new TextConfig();
                    style.ratio = true;
                    style.text = item.text;
                    style.color = item.textColor;
                    style.size = item.textSize;
                    style.typeface = item.font;
                    config.src = style;
                    converted.add(config);
                }
                // A decoration filter is set only when at least one caption item exists; otherwise
                // the encoder gets none.
                gifEncoder.setFilter(new DecorationTimeline(converted));
            }
        }
        gifEncoder.setFps(fps);

        gifEncoder.setFrameSize(new Size(width, height));
        progressView.show();

        BackgroundExecutor.runInBackground(new Runnable() {

            @Override
            public void run() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                // The output name joins the edit type with a yyyyMMdd_HHmmss stamp, inside the
                // edited-files folder.
                final String tempPath = String.format(Locale.US, "%s/%s_%s.gif", FileUtil.getEditedDir(), editType, sdf.format(new Date()));
                // One-element arrays serve as mutable holders that the listener can change. The
                // code after encode reads finished[0] to tell a finished run from a stopped one.
                final boolean[] finished = {false};
                final int lastProgress[] = {0};
                gifEncoder.encode(getEditResult(), tempPath, new ProgressListener() {
                    @Override
                    public void onProgress(final int current, final int all) {
                        Logger.info("VideoEditActivity", "save gif: current = " + current + " all = " + all);
                        // current == all marks completion. The written file is then reopened with
                        // GifDecoder on this thread, before any UI update is posted.
                        if (current == all) {
                            finished[0] = true;
                            boolean error = false;
                            long gifDuration = 0L;
                            try {
                                // Reopen the written file to verify it is a valid GIF
                                pl.droidsonroids.gif.GifDecoder gifFile = new pl.droidsonroids.gif.GifDecoder(new pl.droidsonroids.gif.InputSource.FileSource(tempPath));
                                gifDuration = gifFile.getDuration();
                                int gifWidth = gifFile.getWidth();
                                int gifHeight = gifFile.getHeight();
                                // Width or height of zero or less counts as a bad GIF, just like
                                // an exception while opening it.
                                if (gifWidth <= 0 || gifHeight <= 0) {
                                    error = true;
                                }
                            } catch (Exception e) {
                                Logger.error("VideoEditActivity", e);
                                error = true;
                            }
                            // On failure the file is deleted, a failed result is reported, and a
                            // toast is shown. The return then skips the progress update and the
                            // result screen.
                            if (error) {
                                ExifHelper.deleteFile(new File(tempPath));
                                UsageReporter.reportSaveResult("result_failed", System.currentTimeMillis() - saveStartTime);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToast(VideoEditActivity.this, R.string.dugif_fail_save_gif);
                                        progressView.hide();
                                    }
                                });
                                return;
                            } else {
                                UsageReporter.reportGifDuration((int) TimeUnit.MILLISECONDS.toSeconds(gifDuration));
                                UsageReporter.reportSaveResult("result_success", System.currentTimeMillis() - saveStartTime);
                            }
                        }
                        BackgroundExecutor.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // lastProgress only grows, so an older value that arrives later
                                // cannot move the bar backwards.
                                if (current >= lastProgress[0]) {
                                    Logger.debug("VideoEditActivity", "save gif: set progress" + current);
                                    progressView.setProgress(current);
                                    lastProgress[0] = current;
                                }


                                if (current == all) {
                                    Logger.debug("VideoEditActivity", "real size is " + new File(tempPath).length());
                                    String gifType = "UNKNOWN";
                                    // Maps the edit type to the report's gif type: gifeditor gives
                                    // edit, pic2gif gives image, and video2gif gives video unless
                                    // the output path contains the WhatsApp animated-gifs folder.
                                    // Any other type stays UNKNOWN and logs a warning.
                                    switch (editType) {
                                        case "video2gif":
                                            if (tempPath.contains("WhatsApp/Media/WhatsApp Animated Gifs") ) {
                                                gifType = "edit";
                                            }else{
                                                gifType = "video";
                                            }
                                            break;
                                        case "gifeditor":
                                            gifType = "edit";
                                            break;
                                        case "pic2gif":
                                            gifType = "image";
                                            break;
                                        default:
                                            Logger.warn("no such type");
                                            break;
                                    }
                                    UsageReporter.reportGifInfoFromFile(gifType, tempPath);

                                    progressView.hide();
                                    ExifHelper.scanFile(tempPath);

                                    // This activity finishes before the result screen opens with
                                    // the output path and gif type.
                                    finish();

                                    EditResultActivity.launch(VideoEditActivity.this, tempPath, 4, gifType);
                                }

                            }
                        });
                    }
                });
                // Runs after encode returns, whatever the outcome, so the overlay is hidden after
                // success, failure or stop.
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressView != null) {
                            progressView.hide();
                        }
                    }
                });
                // When completion never arrived, the run is reported as a cancel and the player is
                // reset at its current position.
                if (!finished[0]) {
                    UsageReporter.reportSaveResult("result_cancel", System.currentTimeMillis() - saveStartTime);
                    BackgroundExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            getVideoPlayer().resetToPosition(getVideoPlayer().getCurrentPosition());
                        }
                    });
                }

            }
        });
    }


    /**
     * launch and createIntent put the same two extras; any change to their keys must be made in
     * both.
     */
    public static void launch(Context context, String[] paths, String type) {
        Intent intent = new Intent(context, VideoEditActivity.class);
        intent.putExtra("extra_path", paths);
        intent.putExtra("extra_type", type);
        context.startActivity(intent);
    }

    public static Intent createIntent(Context context, String[] paths, String type) {
        Intent intent = new Intent(context, VideoEditActivity.class);
        intent.putExtra("extra_path", paths);
        intent.putExtra("extra_type", type);
        return intent;
    }

    /**
     * No bounds check is made: valid only after setupTabs, for indices 0 to 3.
     */
    private BaseEditPage getTab(int index) {
        return tabs.get(index);
    }

    /**
     * Grabs thumbnails at steps of one tenth of the duration. Example: a duration of 5000 gives a
     * step of 500 and positions 0, 500, up to 4500, which is 10 frames. Each frame is scaled to
     * 10% and the full-size bitmap recycled. Grabbing stops early once the activity is finishing
     * or destroyed, and an IOException returns whatever was collected so far.
     */
    protected List<Bitmap> captureFrames(FrameSource gifSource, boolean showProgress, ProgressListener listener) {
        LinkedList<Bitmap> ret = new LinkedList<>();
        String path = gifSource.getUri().getPath();
        try {
            ThumbGrabber thumbGrabber = new ThumbGrabber();
            try {
            thumbGrabber.setVideoPath(path);
            long duration = gifSource.getDuration();
            long step = duration / 10;
            long sec = 0L;
            while (sec < duration) {
                try {
                    if (!isFinishing() && !isDestroyed()) {
                        // The position passed is the step value multiplied by 1000.
                        Bitmap thumbnail = thumbGrabber.getThumbnailAt(sec * 1000, showProgress);
                        if (thumbnail != null) {
                            Bitmap scaled = BitmapUtils.scaleBitmap(thumbnail, 0.1f);
                            ret.add(scaled);
                            thumbnail.recycle();
                        }
                        sec += step;
                        // Progress is reported as the number of frames collected out of 10 after
                        // each position, even when that position gave no bitmap.
                        listener.onProgress(ret.size(), 10);
                    } else {
                        Logger.debug("EditVideoActivity", "no need to capture");
                        break;
                    }
                } catch (IllegalStateException e) {
                    Logger.error("VideoEditActivity", e);
                    // A failed grab still advances the position, so the loop moves on instead of
                    // retrying the same spot.
                    sec += step;
                }
            }
            } finally {
                // The grabber is stopped in every case, including after a break or an exception.
                thumbGrabber.stop();
            }
        } catch (IOException e) {
            Logger.error("VideoEditActivity", e);
            Logger.warn("cant read bitmap " + path);
        }
        return ret;
    }


    /**
     * With apply false the speed edit is removed, so showSaveDialog uses speed 1 and saveGif never
     * calls setSpeed. The change is made on a copy and written back with update.
     */
    public void setSpeedValue(float speedValue, boolean apply) {
        VideoEditPlayerInfo info = VideoEditPlayerInfoManager.getCopy();
        com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo.SpeedInfo speedInfo = info.speedInfo;
        if (apply) {
            if (speedInfo == null) {
                speedInfo = new com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo.SpeedInfo();
                info.speedInfo = speedInfo;
            }
            speedInfo.speed = speedValue;
        } else {
            info.speedInfo = null;
        }
        VideoEditPlayerInfoManager.update(info);
    }

    protected void seekTo(final int position) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                getVideoPlayer().seekTo(position);
            }
        };
        // When ready, the seek runs at once on the calling thread; otherwise it waits for
        // onPlayerVideoSizeChanged.
        if (readyForActions) {
            action.run();
        } else {
            pendingAction.set(action);
        }
    }


    /**
     * True after onPlayerVideoSizeChanged and false again after each onPlayerPlayingChanged; it
     * decides whether seekTo and playFromStartWhenReady run now or wait.
     */
    private boolean readyForActions;

    /**
     * The crop goes to the player first. If captions exist, they are laid out again for the
     * cropped area in pixels; for example, a crop of 0.5 by 0.5 on 1280x720 gives 640x360. The
     * result is written back and the caption tab refreshed. Without captions the method returns
     * after the player update.
     */
    public void applyCropRect(final RectF crop) {
        getVideoPlayer().setCropRect(crop);
        VideoEditPlayerInfo info = VideoEditPlayerInfoManager.getCopy();
        VideoEditPlayerInfo.SubtitleInfo subtitleInfo = info.subtitleInfo;
        if (subtitleInfo == null) {
            return;
        }
        int width = (int) (crop.width() * getVideoPlayer().getWidth());
        int height = (int) (crop.height() * getVideoPlayer().getHeight());
        CaptionUtils.layoutCaptions(VideoEditActivity.this, subtitleInfo.items, width, height);
        VideoEditPlayerInfoManager.update(info);
        CaptionTab tab = (CaptionTab) getTab(3);
        if (tab != null) {
            tab.refreshSnippet();
        }
    }

    /**
     * Stores the rect as the shared crop edit when apply is true, creating cropInfo if needed;
     * when false it removes the crop edit entirely.
     */
    public void setOverlayRect(RectF overlayRect, boolean apply) {
        VideoEditPlayerInfo info = VideoEditPlayerInfoManager.getCopy();
        VideoEditPlayerInfo.CropInfo cropInfo = info.cropInfo;
        if (apply) {
            if (cropInfo == null) {
                cropInfo = new VideoEditPlayerInfo.CropInfo();
                info.cropInfo = cropInfo;
            }
            cropInfo.cropRect = overlayRect;
        } else {
            info.cropInfo = null;
        }
        VideoEditPlayerInfoManager.update(info);
    }

    @Override
    protected void onEditResultReady(FrameSource frameSource, ProgressListener listener) {
        Logger.debug("VideoEditActivity", "onEditResultReady");
        boolean showProgress = !TextUtils.equals(editType, "video2gif");
        listener.onProgress(0, 10);
        final List<Bitmap> frames = thumbs = captureFrames(frameSource, showProgress, listener);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the activity is already closing, the new bitmaps are recycled and neither the
                // trim page nor the player gets the source.
                if (isFinishing() || isDestroyed()) {
                    for (Bitmap i : frames) {
                        i.recycle();
                    }
                    Logger.debug("EditVideoActivity", "EditVideoActivity is finishing or destroyed");
                } else {
                    ((TrimPage) getTab(0)).setThumbs(thumbs);
                    getVideoPlayer().setVideoPath(frameSource.getUri().getPath());
                }
            }
        });
        listener.onProgress(10, 10);
        UsageReporter.reportLoadingTime("result_success", System.currentTimeMillis() - loadStartTime);
    }

    @Override
    protected void onPlayerVideoSizeChanged(ExoMediaPlayer player, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        super.onPlayerVideoSizeChanged(player, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        // A reported video size is taken as the point when the player can accept seeks. The one
        // pending action runs now and is then cleared.
        readyForActions = true;
        Runnable action = pendingAction.get();
        if (action != null) {
            action.run();
            pendingAction.set(null);
        }
    }

    public void attachCaptionView(CaptionWall wall) {
        wall.attachTo(getRootView());
    }

    /**
     * Position saved in onPause and applied with seekTo the next time playback starts, then set
     * back to 0; a value of 0 means there is nothing to restore.
     */
    private int pausePosition;

    @Override
    protected void onPlayerPlayingChanged(VideoEditPlayer player, boolean isPlaying) {
        super.onPlayerPlayingChanged(player, isPlaying);
        // Every playing-state change clears readiness, so later seeks and plays wait for the next
        // video-size report.
        readyForActions = false;
        Logger.debug("VideoEditActivity", "onPlayerPrepared");
        // When playback stops, every tab is told the video is loaded, and a play from the start is
        // queued.
        if (!isPlaying) {
            for (BaseEditPage i : tabs) {
                i.onVideoLoaded();
            }
        }
        if (isPlaying) {
            if (VideoEditActivity.this.pausePosition != 0) {
                VideoEditActivity.this.seekTo(VideoEditActivity.this.pausePosition);
                VideoEditActivity.this.pausePosition = 0;
            }
        } else {
            playFromStartWhenReady();
        }
    }

    /**
     * Order matters. The progress view must exist before a save. Tabs must exist before loading
     * starts, since onEditResultReady uses getTab(0). loadStartTime is taken before the load so the
     * reported load time covers it.
     */
    @Override
    protected void initViews() {
        super.initViews();
        setToolLayout(R.layout.durec_video_edit_layout);
        addProgressView();
        keepPlaybackInTrimRange();
        loadStartTime = System.currentTimeMillis();
        setupTabs();
        Logger.debug("VideoEditActivity", "initView");
        runEditorInBackground();
    }

    @Override
    protected void onPostInit() {
        super.onPostInit();
    }

    @Override
    public String getActivityAlias() {
        return "GIF 编辑界面";
    }

    @Override
    public void onBackPressed() {
        // While a save is running, Back cancels it instead of leaving the screen.
        if (progressView != null && progressView.isShowing()) {
            progressView.performCancel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running save, lets every tab clean up, releases the player and the source,
        // then clears the font store and the shared edit info so the next editor starts with no
        // edits.
        super.onDestroy();
        if (progressView != null && progressView.isShowing()) {
            progressView.performCancel();
        }
        if (thumbs != null) {
            thumbs = null;
        }
        for (BaseEditPage i : tabs) {
            i.onTabDestroy();
        }
        if (getVideoPlayer() != null) {
            getVideoPlayer().release();
        }
        if (getEditResult() != null) {
            getEditResult().release();
        }
        FontStore.getInstance().clear();
        VideoEditPlayerInfoManager.clear();
    }

    @Override
    protected void onPause() {
        // The position is taken before the base onPause runs.
        pausePosition = getVideoPlayer().getCurrentPosition();
        super.onPause();
    }

    private static class ResumeState {
        public int position = -1;
    }

    private ResumeState resumeState = new ResumeState();

    @Override
    protected void onResume() {
        super.onResume();
        resumeState.position = -1;
    }

    /**
     * Same deferral as seekTo, sharing the same slot, so whichever of the two was requested last
     * is the one that runs.
     */
    protected void playFromStartWhenReady() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                getVideoPlayer().playFromStart();
            }
        };
        if (readyForActions) {
            action.run();
        } else {
            pendingAction.set(action);
        }
    }

    @Override
    protected void saveEdit() {
        getVideoPlayer().pausePlayback();
        CaptionTab captionTab = (CaptionTab) getTab(3);
        captionTab.hideColorPalette();
        VideoEditPlayerInfo.TrimInfo trimInfo = VideoEditPlayerInfoManager.getCopy().trimInfo;
        if (trimInfo != null && (trimInfo.endTime - trimInfo.startTime) > 60000) {
            viewPager.setCurrentItem(0);
            ToastHelper.showLongToast(this, R.string.dugif_gif_duration_max_warn);
            return;
        }
        if (getEditResult() == null || getEditResult().getUri() == null || !ExifHelper.isValidFile(getEditResult().getUri().getPath())) {
            ToastHelper.showLongToast(this, getString(R.string.durec_video_not_found));
            return;
        }
        showSaveDialog();
    }

    @Override
    protected boolean needsSaveConfirm() {
        // False before the tabs exist; otherwise true when any of the four tabs reports changes.
        return viewPager != null && (getTab(0).hasChanges() || getTab(1).hasChanges() || getTab(2).hasChanges() || getTab(3).hasChanges());
    }

    @Override
    protected boolean shouldAutoPlayOnResume() {
        // Auto-play is held back while the save overlay is showing.
        return progressView == null || !progressView.isShowing();
    }

    @Override
    protected int getTitleRes() {
        return R.string.dugif_edit_gif;
    }

    /**
     * Switches to the trim page, the same page saveEdit shows for a trim that is too long.
     */
    public void showTrimTab() {
        viewPager.setCurrentItem(0);
    }

    /**
     * Forwards to the caption tab at index 3; showCaptions below does the same for showing them.
     */
    public void hideCaptions() {
        CaptionTab captionTab = (CaptionTab) getTab(3);
        captionTab.hideCaptions();
    }

    public void showCaptions() {
        CaptionTab captionTab = (CaptionTab) getTab(3);
        captionTab.showCaptions();
    }
}
