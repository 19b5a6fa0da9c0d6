package com.duapps.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.os.SystemClock;

import com.briromex.base.log.Logger;

/**
 * Watches the system's screen capture dialog: on some devices SystemUI crashes while showing it,
 * and the prompt activity is then destroyed almost at once without an answer. The check logs
 * such a case.
 */
public class SystemUICrashChecker {

    private static final String TAG = "SystemUICrashChecker";

    /** A capture dialog that lived less than this is taken as a SystemUI crash. */
    private static final long CRASH_THRESHOLD_MS = 500;

    private static long startTime;

    /** Called just before the system capture dialog is asked for. */
    public static synchronized void recordStartTime() {
        startTime = SystemClock.elapsedRealtime();
    }

    /** Called when the prompt activity goes away; logs when the dialog died at once. */
    public static synchronized void checkCrash(Activity activity) {
        if (startTime == 0) {
            return;
        }
        long lived = SystemClock.elapsedRealtime() - startTime;
        startTime = 0;
        if (lived < CRASH_THRESHOLD_MS) {
            Logger.warn(TAG, "capture dialog closed after " + lived + " ms in "
                    + activity.getClass().getSimpleName() + ": SystemUI may have crashed");
        }
    }
}
