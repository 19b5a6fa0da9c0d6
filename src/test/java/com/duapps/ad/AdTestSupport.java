package com.duapps.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Shared steps of the ad tests: waiting for work that crosses threads, and dropping the SDK's
 * singletons, which would otherwise keep the previous test's application context.
 */
public final class AdTestSupport {
    private AdTestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static void resetSingletons() throws Exception {
        reset(com.duapps.ad.base.ToolboxCacheManager.class, "instance");
        reset(com.duapps.ad.base.AdCacheDb.class, "instance");
        reset(com.duapps.ad.base.PackageInstallHandler.class, "instance");
        reset(com.duapps.ad.tracker.AdTracker.class, "sInstance");
    }

    private static void reset(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
