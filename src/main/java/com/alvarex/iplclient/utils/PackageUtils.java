package com.alvarex.iplclient.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Facts about this app's package and device: install times, installer and the Android id.
 */
public class PackageUtils {

    /**
     * When the app was first installed, in ms, or -1 when the package cannot be read.
     */
    public static long firstInstallTime(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? -1 : info.firstInstallTime;
    }

    /**
     * True when the app was never updated since it was installed, i.e. this is a fresh install
     * and not an upgrade from an older version.
     */
    public static boolean isNewUser(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.firstInstallTime == info.lastUpdateTime;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The package name of the app store that installed the package, or null when unknown.
     */
    public static String getInstallerPackageName(Context context, String packageName) {
        try {
            return context.getPackageManager().getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
