/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no package registry serves.
 * Only the members the app calls; it plays nothing, it lets the editor's player code build and run.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Decodes the video track of a {@link SampleSource} with MediaCodec onto a surface.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    /**
     * Receives the renderer's video events on the event handler's thread.
     */
    public interface EventListener {
    }

    private final Context context;
    private final SampleSource source;
    private final MediaCodecSelector mediaCodecSelector;
    private final int videoScalingMode;
    private final long allowedJoiningTimeMs;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int maxDroppedFrameCountToNotify;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs,
                                        DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                                        Handler eventHandler, EventListener eventListener,
                                        int maxDroppedFrameCountToNotify) {
        this.context = context;
        this.source = source;
        this.mediaCodecSelector = mediaCodecSelector;
        this.videoScalingMode = videoScalingMode;
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.maxDroppedFrameCountToNotify = maxDroppedFrameCountToNotify;
    }
}
