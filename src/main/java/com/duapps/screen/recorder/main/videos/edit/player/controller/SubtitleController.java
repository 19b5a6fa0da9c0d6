/*
 * Draws the subtitle covering the current playback time in a caption overlay on the player. A
 * project change with subtitle items creates the overlay, stores the list and registers a progress
 * listener once. Each update finds the matching subtitle and hands it, or null, to the overlay.
 * Drawing waits until the first frame has rendered and the video view size is known.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import com.duapps.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.duapps.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.CaptionPreviewView;
import com.duapps.screen.recorder.main.videos.edit.activities.time.TimelineUtils;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;
import com.briromex.base.log.Logger;

import java.util.List;

/**
 * 字幕控制器
 */
public class SubtitleController extends BaseController {

    /**
     * Width and height from the size listener; while either is 0, drawing is skipped.
     */
    private int[] videoViewSize = new int[2];
    private CaptionPreviewView captionView;
    /**
     * Cached match, reused while the time stays inside its range so the list is searched only when
     * playback leaves it.
     */
    private VideoEditPlayerInfo.SubtitleItem currentSubtitle;
    private List<VideoEditPlayerInfo.SubtitleItem> subtitles;
    /**
     * Set by the first rendered frame and cleared by onReset, so after a reset nothing is drawn
     * until a new first frame.
     */
    private boolean playerRendered = false;
    private boolean progressListenerAdded = false;

    public SubtitleController(BaseVideoEditPlayer player) {
        super(player);
        // 监测视频大小改变
        player.addViewSizeListener(new DuExoGLVideoView.OnVideoSizeChangedListener() {
            @Override
            public void onVideoViewSizeChanged(int width, int height) {
                videoViewSize[0] = width;
                videoViewSize[1] = height;
            }
        });

        player.addRenderedListener(new ExoMediaPlayer.OnFirstFrameListener() {
            @Override
            public void onRenderedToSurface() {
                // The stored list may still be null here, which findSubtitle treats as no match.
                if(!playerRendered) {
                    playerRendered = true;
                    updateSubtitle(SubtitleController.this.player.getCurrentPosition(), subtitles);
                }
            }
        });
    }

    private void updateSubtitle(int current, List<VideoEditPlayerInfo.SubtitleItem> items) {
        if (captionView == null) {
            return;
        }

        if(!playerRendered) {
            Logger.log("SubtitleRender", "draw subtitle before player rendered.");
            return;
        }

        if (videoViewSize[0] == 0 || videoViewSize[1] == 0) {
            Logger.log("SubtitleRender", "failed to get video view size.");
            return;
        }

        // 当前字幕不覆盖该时间点时重新查找
        if (currentSubtitle == null || current < currentSubtitle.startTime || current > currentSubtitle.endTime) {
            currentSubtitle = findSubtitle(current, items);
        }

        // 如果裁剪导致字幕消失，则不显示
        if (currentSubtitle != null && project != null) {
            long duration = player.getDuration();
            long timeOffset = TimelineUtils.computeOffset(project, duration);
            // Both ends are mapped through the project's edits; a negative mapped length means the
            // edits leave nothing of this subtitle.
            long startTime = TimelineUtils.mapTime(project, currentSubtitle.startTime, timeOffset);
            long subDuration = TimelineUtils.mapTime(project, currentSubtitle.endTime, timeOffset) - startTime;
            if (subDuration < 0) {
                currentSubtitle = null;
            }
        }
        // 刷新字幕
        captionView.setItem(currentSubtitle);
    }

    /**
     * Linear scan returning the first item whose inclusive range holds the time, so with
     * overlapping items the earlier one wins; null for a null list or no match.
     */
    private VideoEditPlayerInfo.SubtitleItem findSubtitle(int current, List<VideoEditPlayerInfo.SubtitleItem> items) {
        if (items != null) {
            for (VideoEditPlayerInfo.SubtitleItem item : items) {
                if (current >= item.startTime && current <= item.endTime) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        playerRendered = false;
        if (captionView != null) {
            // The next project change with subtitles then creates a new overlay.
            player.removeOverlay(captionView);
            captionView = null;
        }
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (!enabled) {
            return;
        }

        // Cleared so the new list is searched even when the time has not moved.
        currentSubtitle = null;
        VideoEditPlayerInfo.SubtitleInfo subtitleInfo = project.subtitleInfo;
        // Needs a non-null project. When there are no items, the stored list and the progress
        // listener remain, and updateSubtitle returns early because captionView is null.
        if (subtitleInfo == null || subtitleInfo.items == null) {
            if (captionView != null) {
                player.removeOverlay(captionView);
                captionView = null;
            }
            return;
        }

        subtitles = subtitleInfo.items;
        if (captionView == null) {
            captionView = new CaptionPreviewView(player.getContext());
            player.addOverlay(captionView);
        }

        // A single listener is added on the first project change that has subtitles. It reads the
        // subtitles field, so it always uses the latest list.
        if (!progressListenerAdded) {
            progressListenerAdded = true;
            player.addProgressListener(new BaseVideoEditPlayer.ProgressListener() {

                @Override
                public void onProgress(int current, int max) {
                    updateSubtitle(current, subtitles);
                }
            });
        }

        // Draws at once so the new subtitles appear without waiting for a progress tick.
        updateSubtitle(player.getCurrentPosition(), subtitles);
    }
}
