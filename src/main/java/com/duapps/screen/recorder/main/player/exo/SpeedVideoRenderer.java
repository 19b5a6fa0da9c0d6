/*
 * Replaces the renderer's playback clock with one that follows the speed set in the video editor.
 * Each getPositionUs call measures the real time since the previous call, reads the current speed
 * from VideoEditPlayerInfoManager's copy, and adds the scaled time to positionUs. onStarted and
 * onStopped turn accumulation on and off, and onDiscontinuity moves the position to the new
 * target.
 */
package com.duapps.screen.recorder.main.player.exo;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfoManager;
import com.google.android.exoplayer.MediaClock;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;

/**
 * Video renderer that is also its own clock, since getMediaClock() returns this. Position advances by elapsed
 * wall-clock time multiplied by the playback speed.
 */
public class SpeedVideoRenderer extends MediaCodecVideoTrackRenderer implements MediaClock {
    private double speed = 1d;
    private boolean started = false;
    /**
     * Elapsed-realtime stamp, in microseconds, of the last time the clock was sampled; the
     * position grows only by time after this stamp.
     */
    private long lastClockUs = 0;
    /**
     * Accumulated media position in microseconds.
     */
    private long positionUs = 0;

    public SpeedVideoRenderer(Context context,
                            SampleSource mediaSourceDrmHelper,
                            MediaCodecSelector mediaCodecSelector,
                            int maxDroppedFrameCountToNotify,
                            long allowedJoiningTimeMs,
                            Handler eventHandler,
                            MediaCodecVideoTrackRenderer.EventListener eventListener,
                            int maxDroppedFramesToNotify){
        super(context,
                mediaSourceDrmHelper,
                mediaCodecSelector,
                maxDroppedFrameCountToNotify,
                allowedJoiningTimeMs,
                null,
                false,
                eventHandler,
                eventListener,
                maxDroppedFramesToNotify);

        speed = 1.0;
    }
    @Override
    protected MediaClock getMediaClock() {
        return this;
    }

    protected void setPlaybackSpeed(float speed) {
        this.speed = (double) speed;
    }

    @Override
    protected void onDiscontinuity(long positionUs) {
        super.onDiscontinuity(positionUs);
        // Restarting the stamp here keeps time from before the discontinuity out of the new
        // position.
        lastClockUs = (SystemClock.elapsedRealtime() * 1_000L);
        this.positionUs = positionUs;
    }



    @Override
    protected void onStarted() {
        super.onStarted();
        started = true;
        // Resets the stamp so the stopped interval is not counted.
        lastClockUs = (SystemClock.elapsedRealtime() * 1_000L);
    }

    @Override
    protected void onStopped() {
        super.onStopped();
        started = false;
    }

    @Override
    public long getPositionUs() {
        long currentClockUs = (SystemClock.elapsedRealtime() * 1_000L);

        if (!started){
            // While stopped, the stamp keeps pace with real time and the position holds, so
            // resuming does not jump forward.
            lastClockUs = currentClockUs;
            return this.positionUs;
        }

        long elapsedCurrentUs = currentClockUs - lastClockUs;
        lastClockUs = currentClockUs;

        // Speed is read again on every call, so an edit takes effect at the next position query;
        // floatEquals skips the update when the value has not changed.
        VideoEditPlayerInfo.SpeedInfo speedInfo = VideoEditPlayerInfoManager.getCopy().speedInfo;

        if (speedInfo != null
                && !VideoEditPlayerInfo.floatEquals((float) this.speed, speedInfo.speed)){
            this.setPlaybackSpeed(speedInfo.speed);
        }

        // Example: 40 ms since the last call is 40000 microseconds, so at speed 2.0 the position
        // gains 80000 and at 0.5 it gains 20000.
        positionUs += Math.round(elapsedCurrentUs * this.speed);

        return positionUs;
    }
}
