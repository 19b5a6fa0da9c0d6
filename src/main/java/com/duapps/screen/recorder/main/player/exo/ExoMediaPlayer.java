package com.duapps.screen.recorder.main.player.exo;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.briromex.base.log.Logger;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;

/**
 * The editor's player over the ExoPlayer (r1) renderers. A {@link Source} builds the renderers
 * for one media item and hands them back through {@link #onRenderers}; the player then reads the
 * item's duration and video size, becomes ready and keeps the play position. The position runs
 * on the video renderer's own clock ({@link SpeedVideoRenderer}), so it follows the edit speed.
 *
 * Playback states follow ExoPlayer r1: {@link #STATE_IDLE}, {@link #STATE_PREPARING},
 * {@link #STATE_BUFFERING}, {@link #STATE_READY} and {@link #STATE_ENDED}. All listeners are
 * called on the main thread.
 */
public class ExoMediaPlayer implements MediaCodecVideoTrackRenderer.EventListener, TextRenderer {

    private static final String TAG = "ExoMediaPlayer";

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /** How often, in ms, the end of the media is looked for while playing. */
    private static final long END_CHECK_INTERVAL_MS = 30;

    /** Told when the player has read the media and is ready to play. */
    public interface PreparedListener {
        void onPrepared(ExoMediaPlayer mp);
    }

    /** Told when playback reaches the end of the media. */
    public interface CompletionListener {
        void onCompletion(ExoMediaPlayer mp);
    }

    /** Told when the media cannot be played; returns true when it handled the error. */
    public interface ErrorListener {
        boolean onError(ExoMediaPlayer mp, Exception e);
    }

    /** Told the video's size once it is known. */
    public interface VideoSizeListener {
        void onVideoSizeChanged(ExoMediaPlayer mp, int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    /** Told when the first frame goes to the output surface. */
    public interface OnFirstFrameListener {
        void onRenderedToSurface();
    }

    /**
     * Told on every change of the play-when-ready flag or the playback state; the last argument
     * is the playback state before the change.
     */
    public interface OnPlayerStateListener {
        void onStateChanged(boolean playWhenReady, int playbackState, int previousState);
    }

    /** Builds the renderers of one media item and hands them to {@link #onRenderers}. */
    public interface Source {
        void prepare(ExoMediaPlayer player);

        void release();
    }

    private final Context context;
    private final Uri uri;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Source source;
    private TrackRenderer[] renderers;
    private SpeedVideoRenderer videoClock;
    private Surface surface;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean firstFrameRendered;
    private long durationMs;
    /** Position kept while no renderer clock is running. */
    private long positionMs;
    private float volume = 1f;

    private PreparedListener preparedListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private VideoSizeListener videoSizeListener;
    private OnFirstFrameListener firstFrameListener;
    private OnPlayerStateListener stateListener;

    /**
     * @param context any context
     * @param uri the media the source plays; its duration and video size are read from it
     */
    public ExoMediaPlayer(Context context, Uri uri) {
        this.context = context.getApplicationContext();
        this.uri = uri;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /** Starts preparing: the source builds the renderers and calls {@link #onRenderers}. */
    public void prepare(Source source) {
        this.source = source;
        setPlaybackState(STATE_PREPARING);
        source.prepare(this);
    }

    /**
     * Takes the renderers built by the source, reads the media's duration and video size, and
     * becomes ready. A media without a readable duration is reported to the error listener.
     */
    public void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        this.renderers = renderers;
        videoClock = null;
        for (TrackRenderer renderer : renderers) {
            if (renderer instanceof SpeedVideoRenderer) {
                videoClock = (SpeedVideoRenderer) renderer;
                break;
            }
        }
        setPlaybackState(STATE_BUFFERING);
        int width;
        int height;
        int rotation;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                throw new IllegalStateException("no duration in " + uri);
            }
            durationMs = Long.parseLong(duration);
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (RuntimeException e) {
            Logger.error(TAG, "cannot read " + uri, e);
            setPlaybackState(STATE_IDLE);
            if (errorListener != null) {
                errorListener.onError(this, e);
            }
            return;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Releasing a retriever that failed to open may throw; nothing is held then.
            }
        }
        if (videoClock != null) {
            videoClock.onDiscontinuity(positionMs * 1000);
        }
        setPlaybackState(STATE_READY);
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        if (videoSizeListener != null && width > 0 && height > 0) {
            videoSizeListener.onVideoSizeChanged(this, width, height, rotation, 1f);
        }
        if (playWhenReady) {
            startClock();
        }
        notifyFirstFrame();
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Sets the surface the video is drawn on. */
    public void setSurface(Surface surface) {
        this.surface = surface;
        notifyFirstFrame();
    }

    private void notifyFirstFrame() {
        if (!firstFrameRendered && surface != null && playbackState >= STATE_READY) {
            firstFrameRendered = true;
            if (firstFrameListener != null) {
                firstFrameListener.onRenderedToSurface();
            }
        }
    }

    /** Plays when true (as soon as ready), pauses when false. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (playWhenReady) {
            if (playbackState == STATE_ENDED) {
                // Playing again after the end starts over.
                seekTo(0);
            }
            if (playbackState == STATE_READY) {
                startClock();
            }
        } else {
            stopClock();
        }
        notifyState(playbackState);
    }

    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /** Moves to the position, clamped to the media; an ended player becomes ready again. */
    public void seekTo(long positionMs) {
        long target = Math.max(0, durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs);
        this.positionMs = target;
        if (videoClock != null) {
            videoClock.onDiscontinuity(target * 1000);
        }
        if (playbackState == STATE_ENDED) {
            setPlaybackState(STATE_READY);
            if (playWhenReady) {
                startClock();
            }
        }
    }

    /** Current position in ms, at most the duration. */
    public long getCurrentPosition() {
        long position = positionMs;
        if (videoClock != null && playbackState >= STATE_READY) {
            position = videoClock.getPositionUs() / 1000;
        }
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    public long getDuration() {
        return durationMs;
    }

    /** The media is a local file, read whole, so it is fully buffered once ready. */
    public int getBufferedPercentage() {
        return playbackState >= STATE_READY ? 100 : 0;
    }

    /** Keeps the volume for the audio output; the editor's renderers play no sound. */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Stops playback and frees the source; the player cannot be used afterwards. */
    public void release() {
        stopClock();
        mainHandler.removeCallbacks(endChecker);
        if (source != null) {
            source.release();
            source = null;
        }
        renderers = null;
        videoClock = null;
        surface = null;
        playbackState = STATE_IDLE;
    }

    private void startClock() {
        if (videoClock != null) {
            videoClock.onStarted();
        }
        mainHandler.removeCallbacks(endChecker);
        mainHandler.postDelayed(endChecker, END_CHECK_INTERVAL_MS);
    }

    private void stopClock() {
        if (videoClock != null) {
            positionMs = getCurrentPosition();
            videoClock.onStopped();
        }
        mainHandler.removeCallbacks(endChecker);
    }

    /** While playing, ends playback when the position reaches the duration. */
    private final Runnable endChecker = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                return;
            }
            if (getCurrentPosition() >= durationMs) {
                stopClock();
                positionMs = durationMs;
                setPlaybackState(STATE_ENDED);
                if (completionListener != null) {
                    completionListener.onCompletion(ExoMediaPlayer.this);
                }
            } else {
                mainHandler.postDelayed(this, END_CHECK_INTERVAL_MS);
            }
        }
    };

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        int previous = playbackState;
        playbackState = state;
        notifyState(previous);
    }

    private void notifyState(int previousState) {
        if (stateListener != null) {
            stateListener.onStateChanged(playWhenReady, playbackState, previousState);
        }
    }

    public void setPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setVideoSizeListener(VideoSizeListener listener) {
        videoSizeListener = listener;
    }

    public void setFirstFrameListener(OnFirstFrameListener listener) {
        firstFrameListener = listener;
    }

    public void setStateListener(OnPlayerStateListener listener) {
        stateListener = listener;
    }
}
