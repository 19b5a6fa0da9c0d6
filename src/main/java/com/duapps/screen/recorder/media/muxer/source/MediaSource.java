package com.duapps.screen.recorder.media.muxer.source;

import android.media.MediaFormat;

import com.duapps.screen.recorder.codec.MediaBuffer;

/**
 * One track fed to the muxer: a source prepares, starts producing encoded buffers and reports
 * them through its {@link Listener}.
 */
public interface MediaSource {

    /**
     * What a source reports to the muxer. The calls may come from the source's own thread.
     */
    interface Listener {
        /**
         * The source is about to start producing.
         */
        void onStarting(MediaSource source, boolean audio);

        /**
         * The source has delivered its whole stream: every buffer up to the end of stream has
         * been handed to {@link #onFrame}. The muxer counts these to know all tracks are done.
         */
        void onStarted(MediaSource source, boolean audio);

        void onFormatChanged(MediaSource source, boolean audio, MediaFormat format);

        /**
         * One encoded buffer. The receiver must call {@link MediaBuffer#release()} when done.
         */
        void onFrame(MediaSource source, boolean audio, MediaBuffer buffer);

        void onError(MediaSource source, boolean audio, Exception e);

        /**
         * The source's output format is known; returns the muxer track index for its buffers.
         */
        int onAddTrack(MediaSource source, boolean audio, MediaFormat format);

        /**
         * The source has been released and will report nothing more.
         */
        void onStopped(MediaSource source, boolean audio);
    }

    boolean isAudio();

    void setListener(Listener listener);

    /**
     * The track index that {@link Listener#onAddTrack} returned, or -1 before that.
     */
    int getTrackIndex();

    boolean prepare();

    void start();

    void release();

    void pause();

    void resume();
}
