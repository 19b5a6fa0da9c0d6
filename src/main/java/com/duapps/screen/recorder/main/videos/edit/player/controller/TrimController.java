/*
 * Drives a seek bar over only the trimmed part of the video. Player progress is shifted by the
 * trim start and clamped to the trimmed duration before display, and reaching the end reports
 * completion. Values from the bar are shifted back to player time before reaching the wrapped
 * listener. These paths read project.trimInfo, which must be set with a valid range first.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import android.widget.SeekBar;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

/**
 * 剪辑时间
 */
public class TrimController extends SeekBarController {

    public TrimController(BaseVideoEditPlayer player) {
        super(player);
    }

    @Override
    public void setProgress(int progress, int max, int buffered) {
        VideoEditPlayerInfo.TrimInfo trimInfo = project.trimInfo;
        // Example with a trim of 2000 to 9000: progress 5000 shows 3000 of 7000, and 1500 shows 0.
        // Progress 9500 shows 7000 and reports completion.
        progress = (int) TimeUtils.trimmedPosition(trimInfo, progress);
        // 剪切后的总时长
        max = (int) TimeUtils.trimmedDuration(trimInfo);

        if (progress < 0) {
            progress = 0;
        }
        // 超出剪切范围时视为播放结束
        if (progress >= max) {
            if (playerEventListener != null) {
                // Fires on each update that reaches the end and passes null as the player, so the
                // listener must not rely on its argument.
                playerEventListener.onCompletion(null);
            }
            progress = max;
        }

        seekBarHost.updateProgress(progress, max, buffered);
    }

    @Override
    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBarHost.setOnSeekBarChangeListener(new TrimSeekListener(listener));
    }


    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (seekBarHost != null) {
            int max = (int) TimeUtils.trimmedDuration(project.trimInfo);
            seekBarHost.setMax(max);
        }
    }

    @Override
    public void seekToStart() {
        // 跳转到剪切的起始位置
        VideoEditPlayerInfo.TrimInfo info = project.trimInfo;
        if (info != null) {
            // Notifies only when outside the trim range (ends included). The precise seek below
            // runs either way; without trim info the start is the video's start.
            int currentTime = player.getCurrentPosition();
            if (currentTime < info.startTime || currentTime > info.endTime) {
                player.seekAndNotify((int) info.startTime);
            }
        }
        player.seekPrecise(info != null ? info.startTime : 0);
    }

    /**
     * This wrapper forwards touch start and stop unchanged and maps only progress: a bar value of
     * 3000 with trim start 2000 reaches the listener as 5000.
     */
    private class TrimSeekListener implements SeekBar.OnSeekBarChangeListener {
        SeekBar.OnSeekBarChangeListener listener;

        TrimSeekListener(SeekBar.OnSeekBarChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            long time = TimeUtils.originalPosition(project.trimInfo, progress);
            listener.onProgressChanged(seekBar, (int) time, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            listener.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            listener.onStopTrackingTouch(seekBar);
        }
    }
}
