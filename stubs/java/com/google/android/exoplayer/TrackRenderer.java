/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no package registry serves.
 * Only the members the app calls; it plays nothing, it lets the editor's player code build and run.
 */
package com.google.android.exoplayer;

/**
 * Renders one track of the media. The player calls the hooks below as playback starts, stops and
 * jumps.
 */
public abstract class TrackRenderer {

    /**
     * A clock this renderer keeps the playback position with, or null to use the player's own.
     */
    protected MediaClock getMediaClock() {
        return null;
    }

    /**
     * Playback jumped to positionUs (a seek).
     */
    protected void onDiscontinuity(long positionUs) {
    }

    /**
     * Playback started.
     */
    protected void onStarted() {
    }

    /**
     * Playback stopped.
     */
    protected void onStopped() {
    }
}
