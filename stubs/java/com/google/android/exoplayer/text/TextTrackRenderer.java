/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no package registry serves.
 * Only the members the app calls; it plays nothing, it lets the editor's player code build and run.
 */
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

/**
 * Renders the subtitle track of a {@link SampleSource} to a {@link TextRenderer}.
 */
public final class TextTrackRenderer extends TrackRenderer {
    private final SampleSource source;
    private final TextRenderer textRenderer;
    private final Looper textRendererLooper;

    /**
     * @param textRendererLooper the looper whose thread receives the cues
     */
    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        this.source = source;
        this.textRenderer = textRenderer;
        this.textRendererLooper = textRendererLooper;
    }
}
