/*
 * Static helpers that convert millisecond edit times for trimming and for a removed middle
 * segment, with some results rounded down to 100 ms steps. Each public method first validates its
 * TrimInfo or RemoveMidInfo. It throws NullPointerException for null, and IllegalArgumentException
 * when the start time is after the end time.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.time;

import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;

public class TimeCalculator {

    /***
     * 按100毫秒粒度计算裁剪后的时长
     * @param trimInfo 裁剪参数
     * @return 裁剪后的时长
     */
    public static long trimDuration(VideoEditPlayerInfo.TrimInfo trimInfo){
        checkTrimInfo(trimInfo);
        // Each end is truncated to 100 ms before subtracting, so start 1250 with end 4380 gives
        // (43 - 12) * 100 = 3100, not 3130.
        return (trimInfo.endTime / 100L - trimInfo.startTime / 100L) * 100L;
    }

    /***
     * 将源时间转换为相对裁剪起点的时间
     * @param trimInfo 裁剪参数
     * @param srcTime 源时间
     * @return 裁剪后的时间
     */
    public static long toTrimmedTime(VideoEditPlayerInfo.TrimInfo trimInfo, long srcTime){
        checkTrimInfo(trimInfo);
        // No rounding or clamping is applied, so a time before the trim start comes out negative.
        return srcTime - trimInfo.startTime;
    }

    /***
     * 按100毫秒粒度减去中间删除段的时长
     * @param removeMidInfo 中间删除参数
     * @param trimmedTime 时间值
     * @return 去掉删除段后的时间
     */
    public static long toSourceTime(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo, long trimmedTime){
        checkRemoveMidInfo(removeMidInfo);
        // Subtracts the removed segment's length with every term truncated to 100 ms. For 5000
        // with 1200 to 2550 removed, this gives (50 - 25 + 12) * 100 = 3700.
        return (trimmedTime / 100L - removeMidInfo.endTime / 100L + removeMidInfo.startTime / 100L) * 100L;
    }

    /***
     * 删除段之后的时间前移删除段的长度，落在删除段内的时间取删除段起点
     */
    public static long adjustForRemovedMid(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo, long srcTime){
        checkRemoveMidInfo(removeMidInfo);
        long time;
        // With 1000 to 3000 removed, 500 stays 500, 5000 becomes 3000, and 2000, which lies inside
        // the segment, snaps to 1000.
        if (srcTime <= removeMidInfo.startTime){
            time = srcTime;
        }else if (srcTime >= removeMidInfo.endTime){
            time = srcTime - removeMidInfo.endTime + removeMidInfo.startTime;
        }else {
            time = removeMidInfo.startTime;
        }
        return  time;
    }

    private static void checkRemoveMidInfo(VideoEditPlayerInfo.RemoveMidInfo removeMidInfo){
        if (removeMidInfo == null){
            throw new NullPointerException("RemoveMidInfo can not be null.");
        }else if (removeMidInfo.startTime > removeMidInfo.endTime){
            throw new IllegalArgumentException("RemoveMidInfo has error value");
        }
    }

    private static void checkTrimInfo(VideoEditPlayerInfo.TrimInfo trimInfo){
        if (trimInfo == null){
            throw new NullPointerException("TrimInfo can not be null.");
        }else if (trimInfo.startTime > trimInfo.endTime){
            throw new IllegalArgumentException("TrimInfo has error value");
        }
    }
}
