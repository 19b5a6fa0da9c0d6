package com.duapps.screen.recorder.main.player.exo;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

import com.duapps.screen.recorder.codec.ScaleTypeUtil;

import java.io.File;

/**
 * The editor's video view: plays a file with {@link ExoMediaPlayer} and draws its frames through
 * {@link GLVideoRender}, which can rotate the picture and show only a crop of it. The view sizes
 * itself to the shown picture (the crop, or the whole frame), so views laid over it line up with
 * the picture.
 */
public class DuExoGLVideoView extends GLSurfaceView {

    /** Told the view's own size whenever it changes. */
    public interface OnVideoSizeChangedListener {
        void onVideoViewSizeChanged(int width, int height);
    }

    private final GLVideoRender render;

    private ExoMediaPlayer player;
    private String videoPath;
    private Surface surface;
    private boolean pauseOnComplete = true;
    private float volume = 1f;

    private int videoWidth;
    private int videoHeight;
    /** Crop as fractions of the frame; null shows the whole frame. */
    private RectF cropFraction;

    private ExoMediaPlayer.PreparedListener preparedListener;
    private ExoMediaPlayer.CompletionListener completionListener;
    private ExoMediaPlayer.VideoSizeListener videoSizeListener;
    private OnVideoSizeChangedListener viewSizeListener;
    private ExoMediaPlayer.ErrorListener errorListener;
    private ExoMediaPlayer.OnPlayerStateListener stateListener;
    private ExoMediaPlayer.OnFirstFrameListener renderedListener;

    public DuExoGLVideoView(Context context) {
        this(context, null);
    }

    public DuExoGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        render = new GLVideoRender(new GLVideoRender.SurfaceListener() {
            @Override
            public void onSurfaceReady(final Surface readySurface) {
                // Called on the GL thread; the player is used on the main thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        surface = readySurface;
                        if (player != null) {
                            player.setSurface(readySurface);
                        }
                    }
                });
            }

            @Override
            public void onReady() {
                requestRender();
            }
        });
        setEGLContextClientVersion(2);
        setRenderer(render);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setOnPreparedListener(ExoMediaPlayer.PreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(ExoMediaPlayer.CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnVideoSizeChangedListener(ExoMediaPlayer.VideoSizeListener listener) {
        videoSizeListener = listener;
    }

    public void setOnVideoViewSizeChangedListener(OnVideoSizeChangedListener listener) {
        viewSizeListener = listener;
    }

    public void setOnErrorListener(ExoMediaPlayer.ErrorListener listener) {
        errorListener = listener;
    }

    public void setOnStateChangedListener(ExoMediaPlayer.OnPlayerStateListener listener) {
        stateListener = listener;
    }

    public void setOnRenderedToSurfaceListener(ExoMediaPlayer.OnFirstFrameListener listener) {
        renderedListener = listener;
    }

    /** Opens the file and starts playing it once it is ready. */
    public void setVideoPath(String path) {
        videoPath = path;
        openPlayer();
    }

    private void openPlayer() {
        releasePlayer();
        Uri uri = Uri.fromFile(new File(videoPath));
        player = new ExoMediaPlayer(getContext(), uri);
        player.setPreparedListener(preparedListener);
        player.setErrorListener(errorListener);
        player.setStateListener(stateListener);
        player.setFirstFrameListener(renderedListener);
        player.setVideoSizeListener(new ExoMediaPlayer.VideoSizeListener() {
            @Override
            public void onVideoSizeChanged(ExoMediaPlayer mp, int width, int height, int unappliedRotationDegrees,
                                           float pixelWidthHeightRatio) {
                // A rotated video is shown upright, so its sides swap.
                boolean sideways = (unappliedRotationDegrees / 90) % 2 != 0;
                videoWidth = sideways ? height : width;
                videoHeight = sideways ? width : height;
                render.setVideoSize(videoWidth, videoHeight);
                applyCrop();
                requestLayout();
                if (videoSizeListener != null) {
                    videoSizeListener.onVideoSizeChanged(mp, width, height, unappliedRotationDegrees,
                            pixelWidthHeightRatio);
                }
            }
        });
        player.setCompletionListener(new ExoMediaPlayer.CompletionListener() {
            @Override
            public void onCompletion(ExoMediaPlayer mp) {
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
                // Without pause-on-complete the video loops.
                if (!pauseOnComplete && player == mp) {
                    mp.seekTo(0);
                }
            }
        });
        player.setVolume(volume);
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setPlayWhenReady(true);
        player.prepare(new PlayerSource(getContext(), "DuExoGLVideoView", uri));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Plays from the start; a released player is opened again on the same file. */
    public void restart() {
        if (player == null) {
            if (videoPath != null) {
                openPlayer();
            }
            return;
        }
        player.seekTo(0);
        player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /** Moves to the position and keeps playing or paused as before. */
    public void seekTo(int positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    /** Moves exactly to the position and plays from there. */
    public void seekPrecise(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
            player.setPlayWhenReady(true);
        }
    }

    /** Stops playback and frees the player; {@link #restart()} opens the file again. */
    public void release() {
        releasePlayer();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public void setPauseOnComplete(boolean pauseOnComplete) {
        this.pauseOnComplete = pauseOnComplete;
    }

    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null ? (int) player.getDuration() : 0;
    }

    public int getBufferPercentage() {
        return player != null ? player.getBufferedPercentage() : 0;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Shows only part of the frame: the rect is in fractions of the frame when relative is true,
     * in video pixels otherwise. Null shows the whole frame.
     */
    public void setCropRect(RectF rect, boolean relative) {
        if (rect == null) {
            cropFraction = null;
        } else if (relative) {
            cropFraction = new RectF(rect);
        } else if (videoWidth > 0 && videoHeight > 0) {
            cropFraction = new RectF(rect.left / videoWidth, rect.top / videoHeight,
                    rect.right / videoWidth, rect.bottom / videoHeight);
        }
        applyCrop();
        requestLayout();
    }

    /** Hands the crop to the renderer in video pixels, once the video size is known. */
    private void applyCrop() {
        if (cropFraction == null || videoWidth <= 0 || videoHeight <= 0) {
            render.setCropRect(null);
            return;
        }
        render.setCropRect(new RectF(cropFraction.left * videoWidth, cropFraction.top * videoHeight,
                cropFraction.right * videoWidth, cropFraction.bottom * videoHeight));
    }

    /**
     * Returns where the video turned by the given angle lies: in video pixels from the origin when
     * origin is true, else fitted inside this view. Empty before the video size is known.
     */
    public RectF getVideoRect(int rotation, boolean origin) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return new RectF();
        }
        boolean sideways = (rotation / 90) % 2 != 0;
        int width = sideways ? videoHeight : videoWidth;
        int height = sideways ? videoWidth : videoHeight;
        if (origin || getWidth() <= 0 || getHeight() <= 0) {
            return new RectF(0, 0, width, height);
        }
        Rect placed = ScaleTypeUtil.computeScaledRect(getWidth(), getHeight(), width, height,
                ScaleTypeUtil.ScaleType.FIT_CENTER);
        return new RectF(placed);
    }

    /** Takes the largest size with the shown picture's aspect that fits the space given. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        float shownWidth = videoWidth;
        float shownHeight = videoHeight;
        if (cropFraction != null) {
            shownWidth *= cropFraction.width();
            shownHeight *= cropFraction.height();
        }
        if (shownWidth <= 0 || shownHeight <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float scale = Math.min(maxWidth / shownWidth, maxHeight / shownHeight);
        setMeasuredDimension(Math.max(1, (int) (shownWidth * scale)), Math.max(1, (int) (shownHeight * scale)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (viewSizeListener != null) {
            viewSizeListener.onVideoViewSizeChanged(w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The texture belongs to the GL thread, so it is freed there before the thread ends.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                render.release();
            }
        });
        super.onDetachedFromWindow();
    }
}
