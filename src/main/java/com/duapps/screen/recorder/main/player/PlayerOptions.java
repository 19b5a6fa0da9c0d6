/*
 * Holds playback settings for a player: a source string, a mute flag, a speed and a listener, each
 * stored by its own setter, while isPlaying always reports false.
 */
package com.duapps.screen.recorder.main.player;

public class PlayerOptions {
    public interface Listener {

    }

    private String source;

    private boolean muted;

    /**
     * Stored exactly as given; no range is applied.
     */
    private float speed;

    private Listener listener;

    public void reset() {

    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void seekTo(int timeMs) {

    }

    public void setRange(int timeFromMs, int timeToMs) {

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void pause() {

    }


    public void play() {

    }

    public boolean isPlaying() {
        return false;
    }
}
