package com.duapps.screen.recorder.main.player.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.a.d.g;
import com.google.android.a.j;
import com.google.android.a.m;
import com.google.android.a.x;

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
        com.google.android.a.e.b trackSelectionFactory = new com.google.android.a.e.b(player.getMainHandler(), null);

        j dataSource1;
        if (uri != null){
            dataSource1 = new j(context,uri,null);
        } else {
            // Without a Uri the path is turned into a file Uri, so filePath must be non-null here.
            dataSource1 = new j(context, Uri.fromFile(new File(filePath)), null);
        }

        SpeedVideoRenderer renderer1 = new SpeedVideoRenderer(
               context, dataSource1, m.a, 1, 5000, player.getMainHandler(), player, 50);

        // Slot 1 gets its own instance built from the same location rather than sharing the one
        // given to slot 0.
        j dataSource2;
        if (uri != null){
            dataSource2 = new j(context,uri,null);
        } else {
            dataSource2 = new j(context, Uri.fromFile(new File(filePath)), null);
        }
        g renderer2 = new g(
                dataSource2, player, player.getMainHandler().getLooper());
        x[] renderers = new x[3];

        // Slot 0 holds the speed-adjusted video renderer and slot 1 the renderer built from
        // dataSource2.
        renderers[0] = renderer1;
        renderers[1] = renderer2;

        player.onRenderers(renderers, trackSelectionFactory);
    }
}
