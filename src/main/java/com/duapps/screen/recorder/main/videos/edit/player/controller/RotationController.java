/*
 * On each project change while enabled, passes the project's rotation value to player.getRect, or
 * 0 when the project or its rotation info is missing; no state is kept here.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

/**
 * 旋转控制器
 */
public class RotationController extends BaseController {

    public RotationController(BaseVideoEditPlayer player) {
        super(player);
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (!enabled) {
            return;
        }

        if (project != null && project.rotationInfo != null) {
            player.getRect(project.rotationInfo.rotation);
        } else {
            player.getRect(0);
        }
    }
}
