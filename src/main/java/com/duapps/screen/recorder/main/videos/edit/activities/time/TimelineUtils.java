package com.duapps.screen.recorder.main.videos.edit.activities.time;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;

/**
 * Maps times of the source video onto the edited timeline (after trimming and removing a middle
 * part), using {@link TimeCalculator}.
 */
public class TimelineUtils {

    /**
     * Returns where the edited timeline starts in the source: the trim start, or 0 without a
     * trim. The start is capped to the source duration.
     */
    public static long computeOffset(VideoEditPlayerInfo project, long durationMs) {
        if (project == null || project.trimInfo == null) {
            return 0;
        }
        return Math.min(project.trimInfo.startTime, durationMs);
    }

    /**
     * Returns the time on the edited timeline of a source time: the removed middle part is taken
     * out first, then the offset from {@link #computeOffset}. A time before the offset maps to a
     * negative value.
     */
    public static long mapTime(VideoEditPlayerInfo project, long timeMs, long offset) {
        long time = timeMs;
        if (project != null && project.removeMidInfo != null) {
            time = TimeCalculator.adjustForRemovedMid(project.removeMidInfo, time);
        }
        return time - offset;
    }
}
