/*
 * Shows a seek bar for a video whose middle section is removed, mapping between player time and a
 * shortened timeline. Player progress is mapped down with skipRemovedSection before display.
 * Values from the bar are mapped back up with restoreRemovedSection before reaching the wrapped
 * listener. Playback that lands inside the removed section is moved to its end. Each of these
 * paths reads project.removeMidInfo, so a project carrying it must be set first.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import android.widget.SeekBar;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

/**
 * 去除中间片段控制
 */
public class RemoveMidController extends SeekBarController {

    public RemoveMidController(BaseVideoEditPlayer player) {
        super(player);
    }

    @Override
    public void setProgress(int progress, int max, int buffered) {
        // Example with startTime 2000, endTime 5000 and max 10000: the bar's max becomes 7000, and
        // progress 6000 shows as 3000. Progress 3000 shows as 2000 and also triggers a seek to
        // 5000.
        VideoEditPlayerInfo.RemoveMidInfo info = project.removeMidInfo;

        // 计算去除中间时段之后的最大值
        max = (int) TimeUtils.timeWithoutMid(info, max);
        // 计算出去除中间时段之后的进度
        int shownProgress = (int) TimeUtils.skipRemovedSection(info, progress);

        // 如果处于被去除的时间片段，跳转到最后
        if (progress > info.startTime && progress < info.endTime) {
            player.seekAndNotify((int) info.endTime);
        }

        seekBarHost.updateProgress(shownProgress, max, buffered);
    }

    @Override
    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBarHost.setOnSeekBarChangeListener(new RemoveMidSeekListener(listener));
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (seekBarHost != null) {
            int max = (int) TimeUtils.timeWithoutMid(project.removeMidInfo, player.getDuration());
            seekBarHost.setMax(max);
        }
    }

    @Override
    public void seekToStart() {
        // When the removed part begins at 0, the start becomes its end. A player sitting inside
        // the removed range is also notified of the jump, and the precise seek runs in every case.
        long pos = 0;
        VideoEditPlayerInfo.RemoveMidInfo info = project.removeMidInfo;
        if (info != null) {
            // 如果去除中间时段是前半部分，更新到结束时间
            if (info.startTime == 0) {
                pos = info.endTime;
            }
            int currentTime = player.getCurrentPosition();
            if (currentTime >= info.startTime && currentTime <= info.endTime) {
                player.seekAndNotify((int) pos);
            }
        }
        player.seekPrecise(pos);
    }

    /**
     * 处理去除中间时段的拖动事件
     */
    private class RemoveMidSeekListener implements SeekBar.OnSeekBarChangeListener {
        SeekBar.OnSeekBarChangeListener listener;

        RemoveMidSeekListener(SeekBar.OnSeekBarChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            VideoEditPlayerInfo.RemoveMidInfo info = project.removeMidInfo;
            // Example with startTime 2000 and endTime 5000: a bar value of 3000 reaches the
            // listener as 6000, while 1500 stays 1500. The touch callbacks below do nothing, so
            // the wrapped listener only sees progress changes.
            progress = (int) TimeUtils.restoreRemovedSection(info, progress);
            listener.onProgressChanged(seekBar, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
