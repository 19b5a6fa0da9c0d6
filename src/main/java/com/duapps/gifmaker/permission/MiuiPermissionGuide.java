/*
 * Guide for devices where DeviceUtils.isMiui() is true. It tries an editor action, then each
 * listed activity of the security app, then launching that app, then the default launcher. It
 * reports every permission as granted.
 */
package com.duapps.gifmaker.permission;

import android.content.Context;
import android.content.Intent;

import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.duapps.screen.recorder.utils.DeviceUtils;

public class MiuiPermissionGuide implements PermissionGuide {
    /**
     * The first entry is the package name; the remaining entries are activity class names tried in
     * order within that package.
     */
    private static final String[] miuiComponent = new String[]{
            "com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity",
            "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
            "com.miui.permcenter.MainAcitivty"};

    @Override
    public boolean isSupported() {
        return DeviceUtils.isMiui();
    }

    @Override
    public boolean openSettings(Context context) {
        Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.putExtra("extra_pkgname", context.getPackageName());
        if (PermissionGuides.tryStartActivity(context, localIntent)) {
            return true;
        }

        // Cleared so that setClassName alone targets each candidate activity; the extra_pkgname
        // extra is kept.
        localIntent.setAction(null);
        String pkgName = miuiComponent.length > 0 ? miuiComponent[0] : null;
        if (pkgName != null && AppInstallUtils.isAppInstalled(context, pkgName) && miuiComponent.length > 1) {
            for (int i = 1; i < miuiComponent.length; i++) {
                localIntent.setClassName(pkgName, miuiComponent[i]);
                if (PermissionGuides.tryStartActivity(context, localIntent)) {
                    return true;
                }
            }
        }

        // Succeeds if the security app launches; otherwise the default launcher's result decides.
        // For example, if launchApp fails but the details page starts, true is returned.
        if ((pkgName == null || !AppInstallUtils.launchApp(context, pkgName))
                && !DefaultPermissionGuide.launchAppPermissionSettings(context)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean checkPermission(Context context, String permission) {
        return true;
    }
}
