/*
 * Guide for devices where DeviceUtils.isOppo() is true. openSettings scans a table of candidate
 * security apps. For each installed package it tries every listed activity, then launching the app
 * itself, and stops at the first success. Unlike the other vendor guides except
 * VivoPermissionGuide, it has no fallback to DefaultPermissionGuide, so it returns false when no
 * candidate is installed or every start fails. checkPermission always reports granted.
 */
package com.duapps.gifmaker.permission;

import android.content.Context;
import android.content.Intent;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.duapps.screen.recorder.utils.DeviceUtils;

public class OppoPermissionGuide implements PermissionGuide {
    /**
     * Each array holds a package name followed by one or more activity class names inside that
     * package.
     */
    private static final String[] safeCenterComponent = new String[]{"com.oppo.safe", "com.oppo.safe.permission.PermissionSettingsActivity"};
    private static final String[] colorSafeCenterComponent = new String[]{"com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity"};
    private static final String[] coloSafeCenterComponent = new String[]{"com.coloros.safecenter",
            "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity",
            "com.coloros.safecenter.permission.PermissionManagerActivity"};
    private static final String[] securityPermissionComponent = new String[]{"com.coloros.securitypermission",
            "com.coloros.securitypermission.permission.singlepage.PermissionTabActivity"};
    /**
     * Scan order of the candidates; an earlier package wins when several are installed.
     */
    private static final String[][] componentCandidates = new String[][]{
            safeCenterComponent,
            colorSafeCenterComponent,
            coloSafeCenterComponent,
            securityPermissionComponent};

    @Override
    public boolean isSupported() {
        return DeviceUtils.isOppo();
    }

    /**
     * 先检查安全中心应用是否安装，如果已安装则依次尝试打开其权限页面
     */
    @Override
    public boolean openSettings(Context context) {
        Logger.debug("oppo-mode", "gotoAppPermissionActivity");
        Intent oppoIntent = new Intent();
        oppoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String[] components : componentCandidates) {
            // An entry holding only a package name has no activity to try, so it is skipped
            // entirely, including the app launch.
            if (components.length <= 1) {
                continue;
            }
            String pkgName = components[0];
            if (!AppInstallUtils.isAppInstalled(context, pkgName)) {
                continue;
            }

            for (int i = 1; i < components.length; i++) {
                oppoIntent.setClassName(pkgName, components[i]);
                if (PermissionGuides.tryStartActivity(context, oppoIntent)) {
                    return true;
                }
            }

            if (AppInstallUtils.launchApp(context, pkgName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkPermission(Context context, String permission) {
        return true;
    }
}
