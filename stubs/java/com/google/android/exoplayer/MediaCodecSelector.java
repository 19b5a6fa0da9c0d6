/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no package registry serves.
 * Only the members the app calls; it plays nothing, it lets the editor's player code build and run.
 */
package com.google.android.exoplayer;

/**
 * Chooses the decoder a MediaCodec renderer uses.
 */
public class MediaCodecSelector {

    /**
     * Takes the platform's first decoder for the format.
     */
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
