package com.duapps.screen.recorder.main.videos.edit.player.controller;

import com.duapps.screen.recorder.main.player.PlayerOptions;
import com.duapps.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.BgmPlayer;
import com.duapps.screen.recorder.main.videos.edit.player.VideoEditPlayer2;

/**
 * 背景音乐播放控制
 */
public class MainPlayerController extends BaseController {

    /**
     * Plays the background music clips alongside the main video player; it is driven only while
     * this controller is enabled.
     */
    private final BgmPlayer playerHelper;
    /**
     * Last playback state reported by the main player. It starts at 1 and is read by the progress
     * listener below.
     */
    private int currentPlaybackState = 1;

    /**
     * 初始化播放控制
     */
    public MainPlayerController(VideoEditPlayer2 player) {
        super(player);
        playerHelper = new BgmPlayer();
        playerHelper.setListener(new PlayerOptions.Listener() {});

        player.addProgressListener(new VideoEditPlayer2.ProgressListener() {
            @Override
            public void onProgress(int current, int max) {
                // Ticks are ignored while disabled or while the main player is not playing, so a
                // paused video never moves the music.
                if (!enabled || !MainPlayerController.this.player.isPlaying()) {
                    return;
                }
                // Only in state 4 is the music moved to each tick's position.
                if (currentPlaybackState == 4) {
                    playerHelper.playAt(current);
                }
            }
        });

        player.addCompletionListener(new ExoMediaPlayer.CompletionListener() {
            @Override
            public void onCompletion(ExoMediaPlayer mp) {
                if (enabled) {
                    playerHelper.stop();
                }
            }
        });

        player.addStateListener(new ExoMediaPlayer.OnPlayerStateListener() {

            boolean ready = false;

            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int playWhenReadyChangedReason) {
                if (!enabled) {
                    return;
                }

                // Stored before the branches below so the progress listener sees the latest state.
                currentPlaybackState = playbackState;
                if (!playWhenReady) {
                    // 主播放器停止时，背景音乐也暂停
                    playerHelper.pause();
                }

                // State 3 pauses the music even when playWhenReady is true. ready then stays set
                // until a later state 4 consumes it, so that seek happens once per ready cycle.
                if (playbackState == 3) {
                    // 能运行到此处，说明准备完毕
                    ready = true;
                    playerHelper.pause();
                }

                // 准备完毕后进入结束状态时，背景音乐跳转到当前播放位置
                if (ready && playbackState == 4) {
                    ready = false;
                    playerHelper.seekTo(MainPlayerController.this.player.getCurrentPosition());
                }
            }
        });
    }

    private void applyVolume() {
        if (!enabled) {
            return;
        }

        VideoEditPlayerInfo.MusicInfo musicInfo = project.musicInfo;
        // Without music info, stop the music and restore full volume for the video's own audio.
        if (musicInfo == null) {
            playerHelper.stop();
            player.setVolume(1f);
            return;
        }
        player.setVolume(musicInfo.audioVolume);
        // With info but null items, the music stops while audioVolume still applies to the video.
        if (musicInfo.items == null) {
            playerHelper.stop();
        } else {
            playerHelper.setTimeRanges(project.trimInfo, project.removeMidInfo);
            playerHelper.setClips(musicInfo.items);
        }
    }

    @Override
    protected void onReset() {
        playerHelper.stop();
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        applyVolume();
    }
}
