/*
 * Drives a seek bar over the unedited video: each project change sets the bar's maximum to the
 * player's duration, seeking to start goes precisely to 0, and progress updates pass through
 * unchanged.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

/**
 * 普通 SeekBar 控制器
 */
public class PlainProgressController extends SeekBarController {

    public PlainProgressController(BaseVideoEditPlayer player) {
        super(player);
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (seekBarHost != null) {
            seekBarHost.setMax(player.getDuration());
        }
    }

    @Override
    public void seekToStart() {
        player.seekPrecise(0L);
    }
}
