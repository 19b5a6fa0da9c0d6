/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no package registry serves.
 * Only the members the app calls; it plays nothing, it lets the editor's player code build and run.
 */
package com.google.android.exoplayer.text;

/**
 * Receives the subtitle cues a {@link TextTrackRenderer} produces.
 */
public interface TextRenderer {
}
