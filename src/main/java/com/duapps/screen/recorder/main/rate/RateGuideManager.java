/*
 * Decides whether to show the rating prompt and, if so, launches DuRateActivity. tryShowRateGuide
 * checks, in order, the remote switch from RateGuideData, whether the Play Store package is
 * installed, whether fewer than 3 prompts have been counted, and whether the last prompt fell on a
 * different local day. When all checks pass, it saves the time and raises the count before
 * launching, so a second call on the same day stops at the day check.
 */
package com.duapps.screen.recorder.main.rate;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;

import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.main.config.ConfigManager;
import com.duapps.screen.recorder.utils.AppInstallUtils;

import java.util.TimeZone;

/**
 * Rate引导弹Manager
 */
public class RateGuideManager {
    /**
     * Must run on a thread with a Looper because of new Handler(); synchronized so two callers
     * cannot both pass the checks before the count is saved.
     */
    public synchronized static void tryShowRateGuide(final Context context) {

        String config = ConfigManager.getInstance().getConfig(2);
        RateGuideData rateGuideData = new RateGuideData(config);
        if (!rateGuideData.isEnabled()) {
            Logger.log("rmr", "数据通道关闭了评分引导功能");
            return;
        }
        if (!AppInstallUtils.isAppInstalled(context, "com.android.vending")) {
            Logger.log("rmr", "未安装GP,不予显示评分引导");
            return;
        }

        int rgdt = AppSettings.getRgdt();
        Logger.log("rmr", "显示rate提示框的次数=" + rgdt);
        if (rgdt < 3) {

            long lastDialogTime = AppSettings.getLastRgdt();
            boolean sameDay = isSameDay(lastDialogTime, System.currentTimeMillis());
            Logger.log("rmr", "isSameDay＝" + sameDay);
            if (!sameDay) {
                // Time and count are stored immediately, not when the activity appears, so the 500
                // ms delay cannot let a second call through.
                AppSettings.setLastRgdt(System.currentTimeMillis());
                AppSettings.setRgdt(rgdt + 1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, DuRateActivity.class);
                        // Launch is delayed 500 ms; NEW_TASK lets a context that is not an
                        // activity start it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }, 500);
            }
        }
    }

    /**
     * Shifts each UTC time by the zone offset in force at that instant, then divides by a day
     * length to get a local day number. Example: with an offset of +8 hours, 16:00 UTC on day 0
     * becomes 57600000+28800000=86400000 ms, which is day 1.
     */
    private static boolean isSameDay(long time1, long time2) {
        int timeZoneOffset = TimeZone.getDefault().getOffset(time1);
        long logicDay1 = (time1 + timeZoneOffset) / DateUtils.DAY_IN_MILLIS;
        timeZoneOffset = TimeZone.getDefault().getOffset(time2);
        long logicDay2 = (time2 + timeZoneOffset) / DateUtils.DAY_IN_MILLIS;
        return logicDay1 == logicDay2;
    }
}
