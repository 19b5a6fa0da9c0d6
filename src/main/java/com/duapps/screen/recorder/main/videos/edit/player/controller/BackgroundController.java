/*
 * Shows the project's background bitmap behind the player through one full-size image view,
 * created on first need and reused afterwards. While enabled, a project with a bitmap gets it set
 * on that view and the view is handed to the player; otherwise the player's background view is
 * cleared with null.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import android.widget.FrameLayout;
import android.widget.ImageView;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

/**
 * 背景图片控制器
 */
public class BackgroundController extends BaseController {

    private ImageView backgroundView;

    public BackgroundController(BaseVideoEditPlayer player) {
        super(player);
    }

    private ImageView createImageView() {
        ImageView view = new ImageView(player.getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the bitmap to fill both dimensions, so its aspect ratio is not kept.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (!enabled) {
            return;
        }

        if (project == null || project.bgImageInfo == null || project.bgImageInfo.bitmap == null) {
            // reset background image
            player.setBackgroundView(null);
            return;
        }
        if (backgroundView == null) {
            backgroundView = createImageView();
        }
        backgroundView.setImageBitmap(project.bgImageInfo.bitmap);
        player.setBackgroundView(backgroundView);
    }
}
