/*
 * Keeps a background-music player in step with the main video player, and only while the
 * controller is enabled. The constructor attaches progress, completion and state listeners to the
 * player. The state listener records the latest playback state, which the progress listener checks
 * before moving the music. onProjectChanged applies the project's music volume and clips, and
 * onReset stops the music.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import com.duapps.screen.recorder.main.player.PlayerOptions;
import com.duapps.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BgmPlayer;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;

/**
 * 背景音乐播放控制
 */
public class MainPlayerController extends BaseController {

    /**
     * Owned by this controller, created in the constructor and never replaced.
     */
    private final BgmPlayer bgmPlayer;
    /**
     * Last playback state reported by the main player. It starts idle and is read by the progress
     * listener below.
     */
    private int currentPlaybackState = ExoMediaPlayer.STATE_IDLE;

    /**
     * 初始化播放控制
     */
    public MainPlayerController(BaseVideoEditPlayer player) {
        super(player);
        bgmPlayer = new BgmPlayer();
        bgmPlayer.setListener(new PlayerOptions.Listener() {});

        player.addProgressListener(new BaseVideoEditPlayer.ProgressListener() {
            @Override
            public void onProgress(int current, int max) {
                if (!enabled || !MainPlayerController.this.player.isPlaying()) {
                    return;
                }
                // Only while ready is the music moved to each tick's position.
                if (currentPlaybackState == ExoMediaPlayer.STATE_READY) {
                    bgmPlayer.playAt(current);
                }
            }
        });

        player.addCompletionListener(new ExoMediaPlayer.CompletionListener() {
            @Override
            public void onCompletion(ExoMediaPlayer mp) {
                if (enabled) {
                    bgmPlayer.stop();
                }
            }
        });

        player.addStateListener(new ExoMediaPlayer.OnPlayerStateListener() {

            // Belongs to this listener only; a buffering state sets it and the next ready state
            // clears it, and a playWhenReady change to false leaves it as it is.
            boolean ready = false;

            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int playWhenReadyChangedReason) {
                if (!enabled) {
                    return;
                }

                // Stored first, so the progress listener stops calling playAt as soon as the
                // player leaves the ready state, for example while buffering.
                currentPlaybackState = playbackState;
                if (!playWhenReady) {
                    // 主播放器停止时，背景音乐也暂停
                    bgmPlayer.pause();
                }

                // Buffering pauses the music even when playWhenReady is true. ready then stays set
                // until a later ready state consumes it, so that seek happens once per ready cycle.
                if (playbackState == ExoMediaPlayer.STATE_BUFFERING) {
                    // 能运行到此处，说明准备完毕
                    ready = true;
                    bgmPlayer.pause();
                }

                // 准备完毕后进入结束状态时，背景音乐跳转到当前播放位置
                if (ready && playbackState == ExoMediaPlayer.STATE_READY) {
                    ready = false;
                    // After this single seek, the progress listener's playAt calls on each tick
                    // keep the music following.
                    bgmPlayer.seekTo(MainPlayerController.this.player.getCurrentPosition());
                }
            }
        });
    }

    /**
     * Reads the stored project field rather than the argument, so it needs setProject to have
     * assigned a non-null project first. Without music info, the video volume returns to 1 and the
     * music stops. With music info, the video takes audioVolume, and clips are loaded only when
     * items exist.
     */
    private void applyVolume() {
        if (!enabled) {
            return;
        }

        VideoEditPlayerInfo.MusicInfo musicInfo = project.musicInfo;
        if (musicInfo == null) {
            bgmPlayer.stop();
            player.setVolume(1f);
            return;
        }
        player.setVolume(musicInfo.audioVolume);
        if (musicInfo.items == null) {
            bgmPlayer.stop();
        } else {
            bgmPlayer.setTimeRanges(project.trimInfo, project.removeMidInfo);
            bgmPlayer.setClips(musicInfo.items);
        }
    }

    @Override
    protected void onReset() {
        // Stops only the music; the main player's volume stays as last set.
        bgmPlayer.stop();
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        applyVolume();
    }
}
