/*
 * Converts between player time and the timelines shown after trimming or removing a middle
 * section. Trim conversions shift by the trim start, removed-section conversions shift by the
 * removed length, and durations are floored to whole steps of 100. Each method validates its info
 * first. It throws NullPointerException for null info and IllegalArgumentException when start
 * exceeds end.
 */
package com.duapps.screen.recorder.main.videos.edit.player.controller;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;

/**
 * 统一处理时间相关计算
 */
public class TimeUtils {

    /**
     * 将视频播放进度转换成去除中间时段后的进度值
     */
    public static long skipRemovedSection(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo, long progress) {
        validateRemoveMidInfo(removeMidInfo);

        if (progress > removeMidInfo.startTime) {
            if (progress >= removeMidInfo.endTime) {
                // Example with startTime 2000 and endTime 5000: 6000 becomes 3000, 3500 becomes
                // 2000, and 1500 stays 1500.
                progress -= (removeMidInfo.endTime - removeMidInfo.startTime);
            } else {
                progress = removeMidInfo.startTime;
            }
        }
        return progress;
    }

    /**
     * 获取剪切后的视频持续时间
     */
    public static long trimmedDuration(VideoEditPlayerInfo.TrimInfo trimInfo) {
        validateTrimInfo(trimInfo);

        // Each end is floored to a multiple of 100 first: start 1250 and end 9980 give (99 - 12) *
        // 100 = 8700.
        return (trimInfo.endTime / 100 - trimInfo.startTime / 100) * 100;
    }

    /**
     * 将播放器中的时间转换成剪切后的时间
     */
    public static long trimmedPosition(VideoEditPlayerInfo.TrimInfo trimInfo, long progress) {
        validateTrimInfo(trimInfo);
        // 减去剪切起始时间
        return progress - trimInfo.startTime;
    }

    private static void validateRemoveMidInfo(VideoEditPlayerInfo.RemoveMidInfo info) {
        if (info == null) {
            throw new NullPointerException("RemoveMidInfo can not be null.");
        }

        if (info.startTime > info.endTime) {
            throw new IllegalArgumentException("RemoveMidInfo has error value");
        }
    }

    /**
     * 从截取的时间恢复到正常播放的时间偏移
     */
    public static long restoreRemovedSection(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo, long progress) {
        validateRemoveMidInfo(removeMidInfo);

        if (progress >= removeMidInfo.startTime) {
            // Inverse of skipRemovedSection outside the removed range: with startTime 2000 and
            // endTime 5000, 3000 becomes 6000, and a value equal to startTime maps to endTime.
            progress = progress - removeMidInfo.startTime + removeMidInfo.endTime;
        }
        return progress;
    }

    /**
     * 从剪切后的时间恢复成原始的播放时间
     */
    public static long originalPosition(VideoEditPlayerInfo.TrimInfo trimInfo, long progress) {
        validateTrimInfo(trimInfo);

        return trimInfo.startTime + progress;
    }

    private static void validateTrimInfo(VideoEditPlayerInfo.TrimInfo trimInfo) {
        if (trimInfo == null) {
            throw new NullPointerException("TrimInfo can not be null.");
        }

        if (trimInfo.startTime > trimInfo.endTime) {
            throw new IllegalArgumentException("TrimInfo has error value");
        }
    }

    /**
     * 计算剪切掉中间一段后的时间
     */
    public static long timeWithoutMid(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo, long duration) {
        validateRemoveMidInfo(removeMidInfo);
        // Example: duration 10050, startTime 2030 and endTime 5070 give (100 - 50 + 20) * 100 =
        // 7000.
        return (duration / 100 - removeMidInfo.endTime / 100 + removeMidInfo.startTime / 100) * 100;
    }
}
