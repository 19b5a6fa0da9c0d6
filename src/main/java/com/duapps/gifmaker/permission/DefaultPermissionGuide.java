/*
 * Fallback guide used when no vendor guide claims the device: it reports every permission as
 * granted and opens the platform's app-permission screen. Other guides reuse its static launcher
 * as their last resort.
 */
package com.duapps.gifmaker.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.briromex.base.log.Logger;

/**
 * 一般情况的权限引导类
 */
public class DefaultPermissionGuide implements PermissionGuide {
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * 打开权限设置页面
     */
    @Override
    public boolean openSettings(Context context) {
        Logger.debug("common-mode", "gotoAppPermissionActivity");
        return launchAppPermissionSettings(context);
    }

    @Override
    public boolean checkPermission(Context context, String permission) {
        return true;
    }

    /**
     * Tries two screens with one reused intent: first the permission-management action carrying
     * the package extra, then the app-details action with a package: URI. Returns false only when
     * neither of them resolves and starts.
     */
    public static boolean launchAppPermissionSettings(Context context) {
        Intent goIntent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
        goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
        if (PermissionGuides.tryStartActivity(context, goIntent)) {
            return true;
        }

        goIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        goIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        if (PermissionGuides.tryStartActivity(context, goIntent)) {
            return true;
        }

        return false;
    }
}
