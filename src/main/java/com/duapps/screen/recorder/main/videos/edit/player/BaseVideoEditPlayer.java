/*
 * Hosts a GL video view for the video editor and arranges a fixed set of named controllers around
 * it, plus a media-control bar supplied by the subclass. The constructor builds the controller
 * map, inflates and binds the views, and wires each player callback to an internal listener that
 * passes it on to the lists filled through the add methods. When playback is prepared, the edit
 * info set beforehand picks which progress controller drives the seek bar, and that info is handed
 * to every controller. Completion, seeking and progress updates share the inherited state field: 3
 * marks completion, and seekTo, seekAndNotify and resetPlayer move it to 4.
 */
package com.duapps.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.player.AutoHideController;
import com.duapps.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.duapps.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.controller.BaseController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.BackgroundController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.CropController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.MainPlayerController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.OverlayController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.PlainProgressController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.RemoveMidController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.RotationController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.SeekBarController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.SubtitleController;
import com.duapps.screen.recorder.main.videos.edit.player.controller.TrimController;
import com.duapps.screen.recorder.utils.DeviceUtils;
import com.briromex.base.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频编辑播放器.
 */

public abstract class BaseVideoEditPlayer extends AutoHideController {
    private static final String TAG = "VideoRenderPlayer";
    /**
     * Single optional outside listener, replaced on each call to setOnSeekBarChangeListener; it
     * receives every seek bar event after the internal handling in setupRender has run.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    private DuExoGLVideoView videoView;

    /**
     * Built by the subclass at the end of the constructor. Its type is this package's
     * BaseController, not the controller-package BaseController held in renders. It serves as the
     * seek bar host and receives play-state and visibility changes.
     */
    protected com.duapps.screen.recorder.main.videos.edit.player.BaseController controller;
    /**
     * Stays null until the first prepare with non-null editInfo, so completion, progress and
     * playFromStart skip it before then.
     */
    private SeekBarController currentRender;
    private View videoViewContainer;
    private FrameLayout backgroundContainer, overlayContainer;
    /**
     * Read only in the prepared callback, so it must be set before the video prepares to have any
     * effect on controller choice.
     */
    private VideoEditPlayerInfo editInfo;

    public BaseVideoEditPlayer(Context context) {
        this(context, null);
    }

    public BaseVideoEditPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Field initializers run before this body, so the callback objects and listener lists already
     * exist when bindViews registers them. createMediaController comes last, after the views have
     * been inflated and bound.
     */
    public BaseVideoEditPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createRenders();
        inflateLayout();

        bindViews();

        controller = createMediaController();
    }

    /**
     * On prepare, configures the controllers from the edit info, shows the control bar, and only
     * then notifies outside prepared listeners, so those listeners see a configured player.
     */
    private ExoMediaPlayer.PreparedListener preparedListener = new ExoMediaPlayer.PreparedListener() {
        @Override
        public void onPrepared(ExoMediaPlayer mp) {
            Logger.debug(TAG, "prepare");
            if (editInfo != null) {
                // Copies the field once so that setupRender and the loop below both use the same
                // info object.
                VideoEditPlayerInfo editInfo = BaseVideoEditPlayer.this.editInfo;
                setupRender(editInfo);
                for (String k : renders.keySet()) {
                    renders.get(k).setProject(editInfo);
                }
            }
            show();
            if (preparedListeners != null) {
                for (ExoMediaPlayer.PreparedListener listener : preparedListeners) {
                    listener.onPrepared(mp);
                }
            }
        }
    };
    /**
     * Makes the chosen progress controller host the seek bar on the subclass's controller and
     * routes its completion events to pauseListener. Its seek events pass through the wrapper
     * below before reaching seekBarListener.
     */
    private void setupRender(VideoEditPlayerInfo editInfo) {
        currentRender = chooseRender(editInfo);
        currentRender.setSeekBarHost(controller);
        currentRender.setPlayerEventListener(pauseListener);
        currentRender.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the video. Progress set by code, such as the
                // periodic updateProgress, does not loop back into a seek.
                if (fromUser) {
                    seekTo(progress);
                }
                if (seekBarListener != null) {
                    seekBarListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops pending MSG_UPDATE messages so the periodic progress refresh cannot move
                // the thumb while the finger holds it. userInteracting is an inherited flag.
                showFor(0);
                userInteracting = true;
                handler.removeMessages(MSG_UPDATE);
                if(seekBarListener != null){
                    seekBarListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clears the flag and calls show(); the seek itself already happened in
                // onProgressChanged.
                userInteracting = false;
                show();
                if(seekBarListener != null){
                    seekBarListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    /**
     * Trim info wins over remove-middle info, and the matching controller is used only if
     * enableRenders turned it on; the other two progress controllers are then disabled. For
     * example, trimInfo set but TrimRender disabled falls through: trim and remove-middle are both
     * disabled and the plain progress controller is returned. The method throws a
     * ClassCastException if the map keys and classes from createRenders fall out of step.
     */
    private SeekBarController chooseRender(VideoEditPlayerInfo editInfo) {
        SeekBarController render = null;
        if (editInfo.trimInfo != null) {
            TrimController trimRender = (TrimController) renders.get("TrimRender");
            render = trimRender;
            if (trimRender.isEnabled()) {
                renders.get("RemoveMiddleRender").setEnabled(false);
                renders.get("BaseTimeRender").setEnabled(false);
                return render;
            }
        } else if (editInfo.removeMidInfo != null) {
            RemoveMidController removeMidRender = (RemoveMidController) renders.get("RemoveMiddleRender");
            render = removeMidRender;
            if (removeMidRender.isEnabled()) {
                renders.get("TrimRender").setEnabled(false);
                renders.get("BaseTimeRender").setEnabled(false);
                return render;
            }
        }
        // Fallback path, reached when neither info is present or the matching controller is
        // disabled.
        renders.get("TrimRender").setEnabled(false);
        renders.get("RemoveMiddleRender").setEnabled(false);
        return render = (PlainProgressController) renders.get("BaseTimeRender");
    }

    /**
     * Landscape sizing gives the container the full screen width and a 16:9 height, using integer
     * math: a 1080-pixel width gives 1080 * 9 / 16 = 607. Otherwise the container fills its
     * parent. The overlay rules are updated to match.
     */
    private void applyVideoSize(boolean landscape) {
        ViewGroup.LayoutParams lp = videoViewContainer.getLayoutParams();
        if (landscape) {
            int screenWidth = DeviceUtils.getScreenWidth(getContext());
            int screenHeight = screenWidth * 9 / 16;
            lp.width = screenWidth;
            lp.height = screenHeight;
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoViewContainer.setLayoutParams(lp);
        updateOverlayLayout(landscape);
    }

    /**
     * In portrait the overlay is pinned to all four edges of the video view, so subtitles and
     * watermarks line up with the picture. Landscape drops those rules, leaving the overlay's
     * remaining layout params in charge.
     */
    private void updateOverlayLayout(boolean landscape) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlayContainer.getLayoutParams();
        if (landscape) {
            lp.removeRule(RelativeLayout.ALIGN_LEFT);
            lp.removeRule(RelativeLayout.ALIGN_TOP);
            lp.removeRule(RelativeLayout.ALIGN_RIGHT);
            lp.removeRule(RelativeLayout.ALIGN_BOTTOM);
        } else {
            lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.video_view);
            lp.addRule(RelativeLayout.ALIGN_TOP, R.id.video_view);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video_view);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_view);
        }
        overlayContainer.setLayoutParams(lp);
    }


    /**
     * Keys here must match the strings used by chooseRender and by callers of enableRenders. Each
     * controller is built with a reference to this player.
     */
    private void createRenders() {
        renders = new HashMap<>();

        // base show render
        renders.put("BaseTimeRender", new PlainProgressController(this));
        // trim render
        renders.put("TrimRender", new TrimController(this));
        // remove middle render
        renders.put("RemoveMiddleRender", new RemoveMidController(this));
        // crop render
        renders.put("CropRender", new CropController(this));
        // rotate render
        renders.put("RotateRender", new RotationController(this));
        // background render
        renders.put("BackgroundRender", new BackgroundController(this));
        // bgm render
        renders.put("BGMRender", new MainPlayerController(this));
        // subtitle render
        renders.put("SubtitleRender", new SubtitleController(this));
        // watermark render
        renders.put("WaterMarkRender", new OverlayController(this));
    }

    protected abstract com.duapps.screen.recorder.main.videos.edit.player.BaseController createMediaController();

    /**
     * Needs the inflated layout to contain these ids with these view types, or the casts and the
     * listener setup fail.
     */
    private void bindViews() {
        videoViewContainer = findViewById(R.id.video_view_container);

        backgroundContainer = (FrameLayout) findViewById(R.id.durec_video_bg_container);
        overlayContainer = (FrameLayout) findViewById(R.id.overlay_container);

        videoView = (DuExoGLVideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnVideoSizeChangedListener(videoSizeListener);
        videoView.setOnVideoViewSizeChangedListener(viewSizeListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnStateChangedListener(stateListener);
        videoView.setOnRenderedToSurfaceListener(renderedListener);

        overlayContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Skips layout passes that leave the overlay bounds unchanged, so listeners hear
                // only real moves or resizes.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    if (layoutChangeListeners != null) {
                        for (LayoutChangeListener l : layoutChangeListeners) {
                            l.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                        }
                    }
                }
            }
        });
    }

    /**
     * Unlike seekTo, this method does not refresh progress or notify progress listeners; it sets
     * state to 2 and shows the control bar.
     */
    public void seekPrecise(long nt) {
        state = 2;
        videoView.seekPrecise(nt);
        show();
    }

    /**
     * Passes each view-size change on to the registered viewSizeListeners, in the order they were
     * added.
     */
    private DuExoGLVideoView.OnVideoSizeChangedListener viewSizeListener = new DuExoGLVideoView.OnVideoSizeChangedListener() {
        @Override
        public void onVideoViewSizeChanged(int w, int h) {
            Logger.debug(TAG, "video view size:" + w
                    + "*" + h);
            if (viewSizeListeners != null) {
                for (DuExoGLVideoView.OnVideoSizeChangedListener listener : viewSizeListeners) {
                    listener.onVideoViewSizeChanged(w, h);
                }
            }
        }
    };

    public void addOverlay(View overlay) {
        overlayContainer.addView(overlay);
    }

    protected abstract void inflateLayout();

    /**
     * Each add method ignores a listener that is already in its list, judged by equals, and
     * callbacks run in the order the listeners were registered.
     */
    public void addViewSizeListener(DuExoGLVideoView.OnVideoSizeChangedListener viewSizeListener) {
        if (!viewSizeListeners.contains(viewSizeListener)) {
            viewSizeListeners.add(viewSizeListener);
        }
    }

    /**
     * Player completion goes to the active progress controller only. Pausing and the outside
     * completion listeners are handled by pauseListener, which setupRender registers on that
     * controller.
     */
    private ExoMediaPlayer.CompletionListener completionListener = new ExoMediaPlayer.CompletionListener() {
        @Override
        public void onCompletion(ExoMediaPlayer mp) {
            if (currentRender != null) {
                currentRender.onCompletion(mp);
            }
        }
    };

    public void addCompletionListener(ExoMediaPlayer.CompletionListener completionListener) {
        if (!completionListeners.contains(completionListener)) {
            completionListeners.add(completionListener);
        }
    }

    public void addErrorListener(ExoMediaPlayer.ErrorListener errorListener) {
        if (!errorListeners.contains(errorListener)) {
            errorListeners.add(errorListener);
        }
    }

    public void addPreparedListener(ExoMediaPlayer.PreparedListener preparedListener) {
        if (!preparedListeners.contains(preparedListener)) {
            preparedListeners.add(preparedListener);
        }
    }

    public void addRenderedListener(ExoMediaPlayer.OnFirstFrameListener renderedListener) {
        if (!renderedListeners.contains(renderedListener)) {
            renderedListeners.add(renderedListener);
        }
    }

    public void addStateListener(ExoMediaPlayer.OnPlayerStateListener stateListener) {
        if (!stateListeners.contains(stateListener)) {
            stateListeners.add(stateListener);
        }
    }

    public void addVideoSizeListener(ExoMediaPlayer.VideoSizeListener videoSizeListener) {
        if (!videoSizeListeners.contains(videoSizeListener)) {
            videoSizeListeners.add(videoSizeListener);
        }
    }

    public void addLayoutChangeListener(LayoutChangeListener layoutChangeListener) {
        if (!layoutChangeListeners.contains(layoutChangeListener)) {
            layoutChangeListeners.add(layoutChangeListener);
        }
    }

    public void addProgressListener(ProgressListener l) {
        if (!progressListeners.contains(l)) {
            progressListeners.add(l);
        }
    }

    /**
     * Names not present in the renders map are silently ignored. Enabling must happen before
     * prepare for chooseRender to honour it.
     */
    public void enableRenders(String... types) {
        for (String type : types) {
            BaseController targetRender = renders.get(type);
            if (targetRender != null) {
                targetRender.setEnabled(true);
            }
        }
    }

    public RectF getRect(int w) {
        return getRectAt(w, false);
    }

    /**
     * getRect passes origin as false to this method.
     */
    public RectF getRectAt(int w, boolean origin) {
        return videoView.getVideoRect(w, origin);
    }

    /**
     * Keeps the control bar's play/pause state in step with the player each time the controls
     * appear.
     */
    @Override
    protected void onShown() {
        if (controller != null) {
            controller.setPlayState(isPlaying());
        }
    }

    public void removeOverlay(View overlay) {
        overlayContainer.removeView(overlay);
    }

    /**
     * Restarts the video, seeks (which also leaves the completed state and refreshes progress),
     * then pauses, so the player stays still at pos.
     */
    public void resetToPosition(int pos) {
        videoView.restart();

        seekTo(pos);
        videoView.pause();
        show();
    }

    /**
     * Refreshes progress right away, so the seek bar and progress listeners reflect the new
     * position without waiting for the next update message.
     */
    public void seekTo(int pos) {
        videoView.seekTo(pos);

        // leave the completed state once the position moves
        if (state == 3) {
            state = 4;
        }
        updateProgress();
    }

    /**
     * Returns early when the player already reports pos, avoiding a redundant seek and
     * notification. Only progress listeners are told; the active controller's seek bar is not
     * updated here.
     */
    public void seekAndNotify(int pos) {
        if (videoView.getCurrentPosition() == pos) {
            return;
        }
        videoView.seekTo(pos);

        if (state == 3) {
            state = 4;
        }
        int position = getCurrentPosition();
        int duration = getDuration();
        if (progressListeners != null && progressListeners.size() > 0) {
            for (ProgressListener l : progressListeners) {
                l.onProgress(position, duration);
            }
        }
    }

    /**
     * Overrides the inherited value with 20.
     */
    @Override
    protected int getUpdatePlayTime() {
        return 20;
    }

    /**
     * Feeds position, duration and buffer percentage to the active controller, then position and
     * duration to every progress listener.
     */
    @Override
    protected void updateProgress() {
        int position = getCurrentPosition();
        int duration = getDuration();
        int percent = videoView.getBufferPercentage();
        if (currentRender != null) {
            currentRender.setProgress(position, duration, percent);
        }
        if (progressListeners != null && progressListeners.size() > 0) {
            for (ProgressListener l : progressListeners) {
                l.onProgress(position, duration);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * After completion this reports the full duration instead of the player's raw position, so the
     * bar shows the end; a 10000 ms video reports 10000 while state is 3.
     */
    public int getCurrentPosition() {
        int realPosition = videoView.getCurrentPosition();
        if (state == 3) {
            realPosition = getDuration();
        }
        return realPosition;
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    /**
     * Does nothing before the first prepare has chosen a controller.
     */
    public void playFromStart() {
        if (currentRender != null) {
            currentRender.seekToStart();
        }
    }

    @Override
    protected View getMediaController() {
        return controller;
    }

    /**
     * Pauses the video and calls showFor(0), the same call made when a seek drag starts.
     */
    public void pausePlayback() {
        videoView.pause();

        showFor(0);
    }

    /**
     * Cancels pending progress updates after releasing the video, so no update runs against the
     * released view, then resets every controller.
     */
    public void release() {
        pausePlayback();
        videoView.release();

        handler.removeMessages(MSG_UPDATE);
        for (String k : renders.keySet()) {
            renders.get(k).reset();
        }
    }

    /**
     * Like resetToPosition without the seek: it restarts, leaves the completed state, pauses, and
     * shows the controls.
     */
    public void resetPlayer() {
        videoView.restart();
        if (state == 3) {
            state = 4;
        }
        videoView.pause();
        show();
    }

    /**
     * Removes any earlier background first. A non-null view shows the background and switches to
     * the 16:9 full-width video size; null hides it and lets the video fill its parent.
     */
    public void setBackgroundView(View bgView) {
        backgroundContainer.removeAllViews();
        if (bgView != null) {
            backgroundContainer.addView(bgView);
            backgroundContainer.setVisibility(VISIBLE);
            applyVideoSize(true);
        } else {
            backgroundContainer.setVisibility(GONE);
            applyVideoSize(false);
        }
    }

    public void setCropRect(RectF rect) {
        videoView.setCropRect(rect, true);
    }

    /**
     * Mirrored into the video view by setPauseOnComplete; read by pauseListener.
     */
    private boolean pauseOnComplete = true;

    /**
     * When pausing on completion, state 3 guards against repeated completion events, so outside
     * listeners fire once per completion. If pausing is off, state is never set to 3 and listeners
     * fire on each event.
     */
    private ExoMediaPlayer.CompletionListener pauseListener = new ExoMediaPlayer.CompletionListener() {
        @Override
        public void onCompletion(ExoMediaPlayer mp) {
            if (state != 3) {
                if (pauseOnComplete) {
                    state = 3;

                    videoView.pause();
                    show();
                }

                if (completionListeners != null) {
                    for (ExoMediaPlayer.CompletionListener pl : completionListeners) {
                        pl.onCompletion(mp);
                    }
                }
            }
        }
    };

    /**
     * Requires the controller's progress seek bar to be a SeekbarWithRange; any other type causes
     * a ClassCastException.
     */
    public void setLeftCursor(int left) {
        ((SeekbarWithRange) controller.getProgressSeekBar()).setLeftCursor(left);
    }

    public void setMediaControllerVisibility(int visibility) {
        controller.setVisibility(visibility);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBarListener = listener;
    }

    /**
     * Updates both the local flag and the video view, so the two stay consistent.
     */
    public void setPauseOnComplete(boolean enable) {
        pauseOnComplete = enable;
        videoView.setPauseOnComplete(enable);
    }

    public void setRightCursor(int right) {
        ((SeekbarWithRange) controller.getProgressSeekBar()).setRightCursor(right);
    }

    /**
     * Takes effect at the next prepare, when the controller is chosen and the info is passed to
     * each controller.
     */
    public void setVideoEditPlayerInfo(VideoEditPlayerInfo info) {
        editInfo = info;
    }

    /**
     * Null or empty paths are ignored, leaving any current video in place.
     */
    public void setVideoPath(String vp) {
        if (!TextUtils.isEmpty(vp)) {
            videoView.setVideoPath(vp);
        }
    }

    public void setVolume(float volume) {
        videoView.setVolume(volume);
    }

    private ExoMediaPlayer.VideoSizeListener videoSizeListener = new ExoMediaPlayer.VideoSizeListener() {
        @Override
        public void onVideoSizeChanged(ExoMediaPlayer mp, int width, int height, int unAppliedRotationDegrees, float pixelRatio) {
            if (videoSizeListeners != null) {
                for (ExoMediaPlayer.VideoSizeListener l : videoSizeListeners) {
                    l.onVideoSizeChanged(mp, width, height, unAppliedRotationDegrees, pixelRatio);
                }
            }
        }
    };

    private ExoMediaPlayer.OnFirstFrameListener renderedListener = new ExoMediaPlayer.OnFirstFrameListener() {
        @Override
        public void onRenderedToSurface() {
            if (renderedListeners != null) {
                for (ExoMediaPlayer.OnFirstFrameListener l : renderedListeners) {
                    l.onRenderedToSurface();
                }
            }
        }
    };

    /**
     * Reports the error as handled if any listener handles it. The listener call sits before the
     * ||, so every listener still runs even after one has returned true.
     */
    private ExoMediaPlayer.ErrorListener errorListener = new ExoMediaPlayer.ErrorListener() {
        @Override
        public boolean onError(ExoMediaPlayer mp, Exception e) {
            boolean catched = false;
            if (errorListeners != null) {
                for (ExoMediaPlayer.ErrorListener l : errorListeners) {
                    catched = l.onError(mp, e) || catched;
                }
            }
            return catched;
        }
    };

    private ExoMediaPlayer.OnPlayerStateListener stateListener = new ExoMediaPlayer.OnPlayerStateListener() {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState, int currentState) {
            if (stateListeners != null) {
                for (ExoMediaPlayer.OnPlayerStateListener l : stateListeners) {
                    l.onStateChanged(playWhenReady, playbackState, currentState);
                }
            }
        }
    };

    public interface LayoutChangeListener {
        void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);
    }

    /**
     * Filled through the add methods and read by the internal callbacks above; nothing in this
     * class removes entries.
     */
    protected List<ExoMediaPlayer.OnPlayerStateListener> stateListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.PreparedListener> preparedListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.CompletionListener> completionListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.VideoSizeListener> videoSizeListeners = new ArrayList<>();
    protected List<DuExoGLVideoView.OnVideoSizeChangedListener> viewSizeListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.ErrorListener> errorListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.OnFirstFrameListener> renderedListeners = new ArrayList<>();
    /**
     * These two lists are public, so callers can also change them directly, not only through the
     * add methods.
     */
    public List<ProgressListener> progressListeners = new ArrayList<>();
    public List<LayoutChangeListener> layoutChangeListeners = new ArrayList<>();
    /**
     * Controllers keyed by the names used in createRenders; createRenders replaces this map during
     * construction.
     */
    private Map<String, BaseController> renders = new HashMap<>();

    public interface ProgressListener {
        void onProgress(int currentPosition, int duration);
    }
}
