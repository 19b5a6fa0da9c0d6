/*
 * Runs a batch of usage reports at most once per 12 hours, measured from the last report time
 * stored in app settings. Once that window has passed, it sends status, notification-access and
 * keyboard reports, stores the new time, and preloads network emoji if the accessibility service
 * is on. Otherwise it only logs how long it has been.
 */
package com.duapps.gifmaker.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.cache.KeyboardReporter;
import com.duapps.gifmaker.autoemoji.emojiprovider.NetworkEmojiProvider;
import com.briromex.base.AppSettings;
import com.briromex.base.DuNotificationListenerService;
import com.briromex.base.log.Logger;

public class DailyTaskUtil {
    public static void runDailyReport(Context context){
        Logger.info("DailyTaskUtil", "daily report trigger");
        long lastTime = AppSettings.getLastReportTime();
        long now = System.currentTimeMillis();
        long delta = now - lastTime;
        // The comparison is strict, so a trigger exactly 12 hours after the last run is refused.
        if (delta > 12 * DateUtils.HOUR_IN_MILLIS) {
            UsageReporter.reportDailyStatus();
            UsageReporter.reportSignIn();
            UsageReporter.reportHideWindowStatus();
            UsageReporter.reportExitWindowStatus();
            // Notification access counts as on only if its settings screen can be opened and
            // access is enabled. The keyboard-close report also needs at least one
            // keyboard-enabled package.
            boolean notiData = DuNotificationListenerService.NotificationAccess.canOpenNotificationSettings(context)
                    && DuNotificationListenerService.NotificationAccess.isNotificationAccessEnabled(context);
            UsageReporter.reportNotiAccessState(notiData);
            KeyboardReporter.reportUsageAccess(AccessibilityUtils.isAccessibilityEnabled(GIFMakerApp.getInstance()));
            KeyboardReporter.reportSelectedApps();
            if (notiData) {
                if (AppSettings.getKeyboardEnabledPackages().size() > 0) {
                    KeyboardReporter.reportKeyboardClose();
                }
            }
            // The time is stored only after the reports are issued. If any of them throws, the old
            // time stays and the batch runs again on the next trigger.
            AppSettings.setLastReportTime(System.currentTimeMillis());
            Logger.info("DailyTaskUtil", "daily report done");

            if (AccessibilityUtils.isAccessibilityEnabled(GIFMakerApp.getInstance())) {
                NetworkEmojiProvider.getInstance().preload();
            }
        } else {
            // delta / 1000 turns ms into the seconds formatElapsedTime expects; for example, 3
            // hours logs as "03:00:00".
            Logger.info("DailyTaskUtil", "daily report refused because timeDiff is "
                            + DateUtils.formatElapsedTime(delta / 1000)
                            + ",less than half day"
            );
        }
    }
}
