/*
 * Static helpers that locate background-music clips on the timeline by their positionLeft and
 * positionRight bounds, with both ends inclusive.
 */
package com.duapps.screen.recorder.main.videos.edit.player;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo.MusicItem;

import java.util.List;

public class ClipUtils {
    /**
     * A linear scan that returns the first covering clip, so with overlapping clips the earlier
     * list entry wins; null when none covers the time.
     */
    public static MusicItem findClipAt(List<MusicItem> clips, int time) {
        for (MusicItem range : clips) {
            if (isTimeInClip(range, time)) {
                return range;
            }
        }
        return null;
    }

    public static boolean isTimeInClip(MusicItem clip, int time) {
        return clip != null && time >= clip.positionLeft && time <= clip.positionRight;
    }

    /**
     * Two clips count as the same when both bounds match; a null argument always gives false.
     */
    public static boolean isSameClip(MusicItem clip1, MusicItem clip2) {
        return clip1 != null && clip2 != null && clip1.positionLeft == clip2.positionLeft
                && clip1.positionRight == clip2.positionRight;
    }
}
