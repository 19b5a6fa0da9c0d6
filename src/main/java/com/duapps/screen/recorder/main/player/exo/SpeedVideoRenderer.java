package com.duapps.screen.recorder.main.player.exo;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfoManager;
import com.google.android.a.k;
import com.google.android.a.m;
import com.google.android.a.p;
import com.google.android.a.u;

/**
 * Video renderer that is also its own clock, since a() returns this. Position advances by elapsed
 * wall-clock time multiplied by the playback speed.
 */
public class SpeedVideoRenderer extends p implements k {
    private double speed = 1d;
    private boolean started = false;
    private long lastClockUs = 0;
    private long positionUs = 0;

    public SpeedVideoRenderer(Context context,
                            u mediaSourceDrmHelper,
                            m mediaCodecSelector,
                            int maxDroppedFrameCountToNotify,
                            long allowedJoiningTimeMs,
                            Handler eventHandler,
                            p.a_2 eventListener,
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
    protected k a() {
        return this;
    }

    protected void setPlaybackSpeed(float speed) {
        this.speed = (double) speed;
    }

    @Override
    protected void a_(long positionUs) {
        super.a_(positionUs);
        // Reset on a position jump so that elapsed time counts from the new position. The value is
        // in microseconds with millisecond resolution.
        lastClockUs = (SystemClock.elapsedRealtime() * 1_000L);
        this.positionUs = positionUs;
    }



    @Override
    protected void b() {
        super.b();
        started = true;
        lastClockUs = (SystemClock.elapsedRealtime() * 1_000L);
    }

    @Override
    protected void c() {
        super.c();
        started = false;
    }

    @Override
    public long d() {
        long currentClockUs = (SystemClock.elapsedRealtime() * 1_000L);

        // While stopped, position holds and lastClockUs stays current, so paused time is not added
        // after a restart.
        if (!started){
            lastClockUs = currentClockUs;
            return this.positionUs;
        }

        long elapsedCurrentUs = currentClockUs - lastClockUs;
        lastClockUs = currentClockUs;

        // Speed is read from the shared edit info on every call, and the new value already applies
        // to this interval. For example, 40,000 us elapsed at speed 2.0 adds 80,000 us.
        VideoEditPlayerInfo.SpeedInfo speedInfo = VideoEditPlayerInfoManager.getCopy().speedInfo;

        if (speedInfo != null
                && !VideoEditPlayerInfo.floatEquals((float) this.speed, speedInfo.speed)){
            this.setPlaybackSpeed(speedInfo.speed);
        }

        positionUs += Math.round(elapsedCurrentUs * this.speed);

        return positionUs;
    }
}
