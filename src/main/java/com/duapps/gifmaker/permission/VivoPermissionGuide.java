/*
 * Guide for devices where DeviceUtils.isVivo() is true. It opens the vendor security app's main
 * screen or launches that app, with no default fallback. It asks the vendor permission manager
 * about each permission by reflection.
 */
package com.duapps.gifmaker.permission;

import android.content.Context;
import android.content.Intent;

import com.duapps.screen.recorder.utils.AppInstallUtils;
import com.duapps.screen.recorder.utils.DeviceUtils;

import java.lang.reflect.Method;

/**
 * Vivo权限引导类
 */
public class VivoPermissionGuide implements PermissionGuide {
    @Override
    public boolean isSupported() {
        return DeviceUtils.isVivo();
    }

    @Override
    public boolean openSettings(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(AppInstallUtils.isAppInstalled(context, "com.iqoo.secure")) {
            localIntent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
            if (PermissionGuides.tryStartActivity(context, localIntent) || AppInstallUtils.launchApp(context, "com.iqoo.secure")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkPermission(Context context, String permission) {
        try {
            Class clazz = Class.forName("com.vivo.services.security.client.VivoPermissionManager");
            Method ckMd = clazz.getMethod("checkCallingVivoPermission", new Class[]{String.class});
            // The method is called statically, so the Class object is passed as receiver. If the
            // class or method is missing or the call throws, the permission counts as granted.
            return (Boolean) ckMd.invoke(clazz, permission);
        } catch (Exception e) {
            //ignored
        }
        return true;
    }
}
