/*
 * Supplies ExoMediaPlayer with its track renderers for one local file or URI. prepare builds
 * separate FrameworkSampleSource instances for video and for text from the same location. It wraps
 * them in a SpeedVideoRenderer and a TextTrackRenderer that both report to the player on its main
 * handler, then hands them back through player.onRenderers.
 */
package com.duapps.screen.recorder.main.player.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.File;

public class PlayerSource implements ExoMediaPlayer.Source {

    private final Context context;
    private final String userAgent;
    private final Uri uri;
    private final String filePath;

    public PlayerSource(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        // Each constructor sets exactly one of uri and filePath, and prepare tests uri first.
        this.uri = uri;
        this.filePath = null;
    }

    public PlayerSource(Context context, String userAgent, String filePath) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = null;
        this.filePath = filePath;
    }

    /**
     * Holds no resources of its own to free.
     */
    @Override
    public void release() {

    }

    @Override
    public void prepare(ExoMediaPlayer player) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);

        FrameworkSampleSource videoSource;
        if (uri != null){
            videoSource = new FrameworkSampleSource(context,uri,null);
        } else {
            videoSource = new FrameworkSampleSource(context, Uri.fromFile(new File(filePath)), null);
        }

        // The numbers map by position to maxDroppedFrameCountToNotify 1, allowedJoiningTimeMs 5000
        // and maxDroppedFramesToNotify 50; the player is the video event listener.
        SpeedVideoRenderer videoRenderer = new SpeedVideoRenderer(
               context, videoSource, MediaCodecSelector.DEFAULT, 1, 5000, player.getMainHandler(), player, 50);

        // The text renderer reads through its own source rather than sharing videoSource.
        FrameworkSampleSource textSource;
        if (uri != null){
            textSource = new FrameworkSampleSource(context,uri,null);
        } else {
            textSource = new FrameworkSampleSource(context, Uri.fromFile(new File(filePath)), null);
        }
        // The player receives the text output, delivered on the looper of its main handler.
        TextTrackRenderer textRenderer = new TextTrackRenderer(
                textSource, player, player.getMainHandler().getLooper());
        // Three slots are allocated and two are filled, so slot 2 reaches the player as null.
        TrackRenderer[] renderers = new TrackRenderer[3];

        // Slot 0 holds the speed-adjusted video renderer and slot 1 the renderer built from
        // textSource.
        renderers[0] = videoRenderer;
        renderers[1] = textRenderer;

        player.onRenderers(renderers, bandwidthMeter);
    }
}
