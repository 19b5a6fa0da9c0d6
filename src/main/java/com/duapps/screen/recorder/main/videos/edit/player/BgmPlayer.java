/*
 * Plays background music clips against a video timeline: for a timeline time in milliseconds it
 * picks the MusicItem whose positionLeft..positionRight covers it and drives one PlayerOptions
 * instance for that clip. playAt and seekTo both go through updateClip, which stops the old player
 * and builds a new one when the covering clip changes. The private PlayState field decides which
 * calls reach the player, and stop() resets it to STOPED and drops both the player and the current
 * clip. Trim and removed-section ranges from setTimeRanges affect only the clip offset computed in
 * seekTo.
 */
package com.duapps.screen.recorder.main.videos.edit.player;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.main.player.PlayerOptions;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.player.controller.TimeUtils;

import java.util.List;

public class BgmPlayer {
    private PlayState state = PlayState.STOPED;
    private PlayerOptions mediaPlayer;
    private List<VideoEditPlayerInfo.MusicItem> clips;
    private PlayerOptions.Listener listener;
    private VideoEditPlayerInfo.TrimInfo trimRange;
    private VideoEditPlayerInfo.RemoveMidInfo timeRange;
    private VideoEditPlayerInfo.MusicItem currentClip;

    /**
     * Maps a timeline time through the trim range if one is set, otherwise through the
     * removed-section range, and clamps negative results to 0; when both are set the trim range
     * wins.
     */
    private long mapTime(long realPosition) {
        long mappedPosition = realPosition;
        if (trimRange != null) {
            mappedPosition = TimeUtils.trimmedPosition(trimRange, realPosition);
        } else if (timeRange != null) {
            mappedPosition = TimeUtils.skipRemovedSection(timeRange, realPosition);
        }
        return mappedPosition >= 0 ? mappedPosition : 0;
    }

    /**
     * Reuses currentClip while it still covers the time, which avoids scanning the list; otherwise
     * returns the first clip that covers it, or null.
     */
    private VideoEditPlayerInfo.MusicItem findClip(List<VideoEditPlayerInfo.MusicItem> clips, int
            time) {
        if (!ClipUtils.isTimeInClip(currentClip, time)) {
            return ClipUtils.findClipAt(clips, time);
        } else {
            return currentClip;
        }
    }

    private void applyClip(VideoEditPlayerInfo.MusicItem clip) {
        if (mediaPlayer != null && state == PlayState.IDLE) {
            mediaPlayer.setRange((int) clip.musicStartTime, (int) clip.musicEndTime);
            mediaPlayer.setSpeed(clip.musicVolume);
            mediaPlayer.setMuted(clip.looper);
        }
    }

    private void preparePlayer(String path) {
        mediaPlayer = new PlayerOptions();
        mediaPlayer.setSource(path);
        mediaPlayer.setListener(new PlayerOptions.Listener() {
        });
        state = PlayState.IDLE;
    }

    private void updateClip(int time) {
        // With no clips there is nothing to play, so any current player is stopped.
        if (clips == null || clips.size() == 0) {
            stop();
            return;
        }
        VideoEditPlayerInfo.MusicItem clip = findClip(clips, time);
        // isSameClip is false when either side is null, so a null currentClip always leads into
        // this branch.
        if (!ClipUtils.isSameClip(currentClip, clip)) {
            stop();
            if (clip != null && clip.musicPath != null) {
                currentClip = clip;
                // stop() just set mediaPlayer to null, so this branch runs whenever a clip with a
                // music path was found.
                if (mediaPlayer == null) {
                    preparePlayer(currentClip.musicPath);
                    applyClip(currentClip);
                    if (mediaPlayer.isPlaying()) {
                        state = PlayState.PREPARED;
                    } else {
                        stop();
                    }
                }
            }
        }
    }

    private void startPlayback() {
        // Only PREPARED or PAUSED may move to PLAYING; in any other state the call is logged and
        // ignored.
        if (mediaPlayer != null && (state == PlayState.PREPARED || state == PlayState.PAUSED)) {
            mediaPlayer.reset();
            state = PlayState.PLAYING;
        } else {
            Logger.debug("VideoEditBGMPlayer", "BGMPlayer state is not " + "PREPARED!");
        }
    }

    public void playAt(int time) {
        // The player for this time is chosen, and rebuilt if needed, before startPlayback checks
        // its state.
        updateClip(time);
        startPlayback();
    }

    public void setListener(PlayerOptions.Listener listener) {
        this.listener = listener;
    }

    public void setTimeRanges(VideoEditPlayerInfo.TrimInfo trim, VideoEditPlayerInfo
            .RemoveMidInfo time) {
        this.trimRange = trim;
        this.timeRange = time;
    }

    public void setClips(List<VideoEditPlayerInfo.MusicItem> clips) {
        this.clips = clips;
        // Clearing currentClip makes the next updateClip look the clip up in the new list instead
        // of reusing one from the old list.
        currentClip = null;
    }

    public boolean isPlaying() {
        return state == PlayState.PLAYING;
    }

    public void pause() {
        if (mediaPlayer != null && state == PlayState.PLAYING) {
            mediaPlayer.pause();
            state = PlayState.PAUSED;
        } else {
            Logger.debug("VideoEditBGMPlayer", "Failed to pause,BGMPlayer state is not " + "PLAYING!");
        }
    }

    public void seekTo(int time) {
        // Another clip is looked up only when the time leaves the current one.
        if (!ClipUtils.isTimeInClip(currentClip, time)) {
            updateClip(time);
        }


        // No clip covers this time, or no player was built for it, so everything is stopped.
        if (currentClip == null || mediaPlayer == null) {
            stop();
        } else {
            // The offset into the clip is measured in mapped time; for example, with no ranges
            // set, positionLeft 2000 and time 5000 give an offset of 3000, and with a trim range
            // both ends are mapped first.
            int offset = (int) mapTime(time) - (int) mapTime(currentClip.positionLeft);
            {
                mediaPlayer.pause();
                mediaPlayer.seekTo(offset);
                if (isPlaying()) {
                    mediaPlayer.reset();
                }
            }

        }


    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.play();
        }
        // State, player and clip are cleared even when mediaPlayer was already null, so repeated
        // calls end in the same state.
        state = PlayState.STOPED;
        mediaPlayer = null;
        currentClip = null;
    }

    /**
     * IDLE is set when a player is created, PREPARED, PLAYING and PAUSED by the methods above, and
     * STOPED by stop().
     */
    private enum PlayState {
        IDLE,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPED,
        ERROR
    }
}
