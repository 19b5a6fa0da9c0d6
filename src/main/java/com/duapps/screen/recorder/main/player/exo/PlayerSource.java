package com.duapps.screen.recorder.main.player.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.File;

/**
 * Supplies the player's renderers for one media item. Each constructor sets exactly one of uri and
 * filePath and leaves the other null.
 */
public class PlayerSource implements ExoMediaPlayer.Source {

    private final Context context;
    private final String userAgent;
    private final Uri uri;
    private final String filePath;

    public PlayerSource(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.filePath = null;
    }

    public PlayerSource(Context context, String userAgent, String filePath) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = null;
        this.filePath = filePath;
    }

    @Override
    public void release() {

    }

    @Override
    public void prepare(ExoMediaPlayer player) {
        DefaultBandwidthMeter trackSelectionFactory = new DefaultBandwidthMeter(player.getMainHandler(), null);

        FrameworkSampleSource dataSource1;
        if (uri != null){
            dataSource1 = new FrameworkSampleSource(context,uri,null);
        } else {
            // Without a Uri the path is turned into a file Uri, so filePath must be non-null here.
            dataSource1 = new FrameworkSampleSource(context, Uri.fromFile(new File(filePath)), null);
        }

        SpeedVideoRenderer renderer1 = new SpeedVideoRenderer(
               context, dataSource1, MediaCodecSelector.DEFAULT, 1, 5000, player.getMainHandler(), player, 50);

        // Slot 1 gets its own instance built from the same location rather than sharing the one
        // given to slot 0.
        FrameworkSampleSource dataSource2;
        if (uri != null){
            dataSource2 = new FrameworkSampleSource(context,uri,null);
        } else {
            dataSource2 = new FrameworkSampleSource(context, Uri.fromFile(new File(filePath)), null);
        }
        TextTrackRenderer renderer2 = new TextTrackRenderer(
                dataSource2, player, player.getMainHandler().getLooper());
        TrackRenderer[] renderers = new TrackRenderer[3];

        // Slot 0 holds the speed-adjusted video renderer and slot 1 the renderer built from
        // dataSource2.
        renderers[0] = renderer1;
        renderers[1] = renderer2;

        player.onRenderers(renderers, trackSelectionFactory);
    }
}
