/*
 * Base for player controllers that hold the player they drive and the latest project, with
 * subclasses reacting through onProjectChanged and onReset. setProject stores the project and
 * forwards it only while enabled, so a disabled controller keeps its previous project. Because
 * enabled starts false, setEnabled(true) must come before setProject has any effect.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

public class BaseController {

    // 控制器引用播放器实例
    protected BaseVideoEditPlayer player;
    protected VideoEditPlayerInfo project;
    protected boolean enabled;

    /**
     * @param player 控制器引用的播放器实例
     */
    public BaseController(BaseVideoEditPlayer player) {
        this.player = player;
    }

    /**
     * 更新播放器中被重置的内容
     */
    protected void onReset() {

    }

    /**
     * 项目改变时做相应的内容更新
     */
    protected void onProjectChanged(VideoEditPlayerInfo project) {
    }

    /**
     * 切换 Controller 状态
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setProject(VideoEditPlayerInfo project) {
        if (!enabled) {
            return;
        }

        this.project = project;

        onProjectChanged(project);
    }

    public final void reset() {
        // Runs whether or not the controller is enabled.
        onReset();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
