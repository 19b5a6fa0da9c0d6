/*
 * Guide chosen when DeviceUtils.isHuawei() is true. It opens the vendor system manager's
 * permission activity, or launches that app, and then falls back to the shared default launcher.
 * checkPermission never vetoes a permission.
 */
package com.duapps.gifmaker.permission;

import android.content.Context;
import android.content.Intent;

import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.duapps.screen.recorder.utils.DeviceUtils;

public class HuaweiPermissionGuide implements PermissionGuide {
    @Override
    public boolean isSupported() {
        return DeviceUtils.isHuawei();
    }

    @Override
    public boolean openSettings(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (AppInstallUtils.isAppInstalled(context, "com.huawei.systemmanager")) {
            localIntent.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            if (PermissionGuides.tryStartActivity(context, localIntent) || AppInstallUtils.launchApp(context, "com.huawei.systemmanager")) {
                return true;
            }
        }

        // Reached when the system manager is absent or neither its activity nor its launch
        // succeeded. The action and package extra are added to the same intent before the
        // resolvability check gates the default launcher.
        localIntent.setAction("android.intent.action.MANAGE_APP_PERMISSIONS");
        localIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());

        if (AppInstallUtils.isIntentResolvable(context, localIntent)) {
            if (DefaultPermissionGuide.launchAppPermissionSettings(context)) {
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
