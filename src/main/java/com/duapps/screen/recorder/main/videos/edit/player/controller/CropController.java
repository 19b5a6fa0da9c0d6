/*
 * On each project change while enabled, passes the project's crop rectangle to the player, or null
 * when the project or its crop info is missing.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

/**
 * 裁剪控制器
 */
public class CropController extends BaseController {
    public CropController(BaseVideoEditPlayer player) {
        super(player);
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (!enabled) {
            return;
        }
        if (project != null && project.cropInfo != null) {
            player.setCropRect(project.cropInfo.cropRect);
        } else {
            player.setCropRect(null);
        }
    }
}
