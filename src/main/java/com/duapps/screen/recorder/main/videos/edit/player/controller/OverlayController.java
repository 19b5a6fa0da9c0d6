/*
 * Places a non-editable CropOverlayView over the player when the project's watermark info says to
 * show it, and removes it otherwise. A layout listener keeps the player's latest width and height
 * in playerSize. That size is applied to the overlay when it is created and again on each later
 * layout change. Every project change that shows the watermark replaces the previous overlay with
 * a fresh one instead of reusing it.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import android.view.View;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;
import com.duapps.screen.recorder.main.videos.edit.ui.CropOverlayView;

/**
 * 水印覆盖层控制器
 */
public class OverlayController extends BaseController {

    private CropOverlayView cropOverlay;
    /**
     * Width and height from the last layout pass; both stay 0 until the first layout, which is why
     * creation checks them before sizing.
     */
    private int[] playerSize = new int[2];

    public OverlayController(BaseVideoEditPlayer player) {
        super(player);
        player.addLayoutChangeListener(new BaseVideoEditPlayer.LayoutChangeListener() {
            @Override
            public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Example: left 0, right 1080, top 0 and bottom 1920 store 1080 by 1920.
                playerSize[0] = right - left;
                playerSize[1] = bottom - top;

                if (cropOverlay != null) {
                    cropOverlay.setContainerSize(playerSize[0], playerSize[1]);
                }
            }
        });
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (!enabled) {
            return;
        }

        // 水印设置
        if (project.waterMarkInfo != null && project.waterMarkInfo.show) {
            if (cropOverlay != null) {
                player.removeOverlay(cropOverlay);
            }
            cropOverlay = new CropOverlayView(player.getContext());
            cropOverlay.setEditable(false);
            if (playerSize[0] > 0 && playerSize[1] > 0) {
                cropOverlay.setContainerSize(playerSize[0], playerSize[1]);
            }
            player.addOverlay(cropOverlay);
        } else {
            if (cropOverlay != null) {
                player.removeOverlay(cropOverlay);
                cropOverlay = null;
            }
        }
    }
}
