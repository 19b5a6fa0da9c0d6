/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no package registry serves.
 * Only the members the app calls; it plays nothing, it lets the editor's player code build and run.
 */
package com.google.android.exoplayer;

/**
 * A clock a renderer can offer the player in place of the system clock.
 */
public interface MediaClock {

    /**
     * The current playback position in microseconds.
     */
    long getPositionUs();
}
