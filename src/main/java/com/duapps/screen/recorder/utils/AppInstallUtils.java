package com.duapps.screen.recorder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.briromex.base.log.Logger;

/**
 * Questions about installed apps (installed, label, installer) and starting other apps or links.
 */
public class AppInstallUtils {
    private static final String TAG = "AppInstallUtils";
    private static final String UNKNOWN_SOURCE = "unknown";

    private AppInstallUtils() {
    }

    /**
     * The distribution channel of this app: the store that installed it.
     */
    public static String getChannel(Context context) {
        return getInstallSource(context);
    }

    /**
     * The package name of the app that installed this one, or "unknown" (sideloaded, or a test).
     */
    public static String getInstallSource(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return TextUtils.isEmpty(installer) ? UNKNOWN_SOURCE : installer;
        } catch (IllegalArgumentException e) {
            Logger.log(TAG, "no installer", e);
            return UNKNOWN_SOURCE;
        }
    }

    /**
     * The label of an installed app, or null when it is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return String.valueOf(packageManager.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts an app's launcher activity. Returns false when it has none or can't be started.
     */
    public static boolean launchApp(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            Logger.log(TAG, "cannot launch " + packageName, e);
            return false;
        }
    }

    /**
     * True when some activity can handle the intent.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        return intent != null && context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * Opens a link (web page or store page) in the app that handles it.
     *
     * @throws RecorderException when no app can open it
     */
    public static void openUrl(Context context, String url) throws RecorderException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new RecorderException("no app opens " + url);
        }
    }
}
