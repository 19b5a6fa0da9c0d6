/*
 * Base for controllers that drive a seek bar through a SeekBarHost set from outside; the default
 * progress and listener methods use the host without a null check. Subclasses may remap values and
 * must define seekToStart. One completion listener can be stored, and it is invoked from
 * onCompletion or directly by subclasses.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import android.widget.SeekBar;
import com.duapps.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

/**
 * 进度条控制器
 */
public abstract class SeekBarController extends BaseController {

    protected SeekBarHost seekBarHost;
    protected ExoMediaPlayer.CompletionListener playerEventListener;

    public SeekBarController(BaseVideoEditPlayer player) {
        super(player);
    }

    public void setProgress(int progress, int max, int buffered) {
        seekBarHost.updateProgress(progress, max, buffered);
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBarHost.setOnSeekBarChangeListener(listener);
    }

    public void setPlayerEventListener(ExoMediaPlayer.CompletionListener listener) {
        playerEventListener = listener;
    }

    public void onCompletion(ExoMediaPlayer mp) {
        if (playerEventListener != null) {
            playerEventListener.onCompletion(mp);
        }
    }

    public void setSeekBarHost(SeekBarHost seekBarHost) {
        this.seekBarHost = seekBarHost;
    }

    public abstract void seekToStart();

    /**
     * The seek bar side: setMax changes only the range, while updateProgress sets progress, range
     * and buffered amount together.
     */
    public interface SeekBarHost {

        void updateProgress(int progress, int max, int buffered);

        void setMax(int max);

        void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener);
    }
}
