/*
 * Guide for devices where DeviceUtils.isFlyme() is true. openSettings tries three routes in order:
 * a vendor security action carrying the package name, the same intent aimed explicitly at the
 * security app's activity, then DefaultPermissionGuide's launcher. checkPermission asks the vendor
 * permission manager by reflection, but only below API 23 and only for permissions other than
 * WRITE_EXTERNAL_STORAGE; everything else is reported granted.
 */
package com.duapps.gifmaker.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MeizuPermissionGuide implements PermissionGuide {
    @Override
    public boolean isSupported() {
        return DeviceUtils.isFlyme();
    }

    @Override
    public boolean openSettings(Context context) {
        Intent meizuIntent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        meizuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        meizuIntent.putExtra("packageName", context.getPackageName());
        if (PermissionGuides.tryStartActivity(context, meizuIntent)) {
            return true;
        }
        // Clearing the action lets the explicit component alone pick the target; the packageName
        // extra stays on the intent.
        meizuIntent.setAction(null);
        meizuIntent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
        if (PermissionGuides.tryStartActivity(context, meizuIntent)) {
            return true;
        }

        if (DefaultPermissionGuide.launchAppPermissionSettings(context)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean checkPermission(Context context, String permission) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Class clazz = Class.forName("meizu.security.FlymePermissionManager");
                Method method = clazz.getMethod("isGranted", new Class[]{int.class, String.class, int.class, int.class});
                // isGranted is called statically, so the Class object is passed as receiver;
                // arguments are the op code, package name, pid and uid.
                return (Boolean) method.invoke(clazz, getPermissionOpCode(permission), context.getPackageName(), Process.myPid(), Process.myUid());
            }
        } catch (Exception e) {
            Logger.error("failed to check permission", e);
            // Any reflection failure counts as not granted, unlike the default true returned
            // below.
            return false;
        }
        return true;
    }

    /**
     * For CAMERA, reads OP_CAMERA from the vendor manager, using 76 if that lookup throws; any
     * other permission yields -1.
     */
    private int getPermissionOpCode(String permission) {
        int code = -1;
        if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            try {
                Class clazz = Class.forName("meizu.security.FlymePermissionManager");
                Field field = clazz.getField("OP_CAMERA");
                code = field.getInt(clazz);
            } catch (Exception e) {
                Logger.error("failed to get code", e);
                code = 76;
            }
        }
        return code;
    }
}
