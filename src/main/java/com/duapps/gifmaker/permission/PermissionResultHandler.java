/*
 * Handles a finished permission request: marks each requested permission in AppSettings, then
 * tells the callback whether all are granted and, if not, whether any is forever denied.
 */
package com.duapps.gifmaker.permission;

import android.app.Activity;

import com.briromex.base.AppSettings;

/**
 * 权限结果处理类，检查用户授权结果并回调
 */
public class PermissionResultHandler {
    private static PermissionResultHandler instance;

    private PermissionResultHandler() {
    }

    /**
     * Creates the shared instance on the first call and returns it afterwards.
     */
    public static PermissionResultHandler getInstance() {
        PermissionResultHandler res = instance;
        if (res != null) {
            return res;
        }
        instance = res = new PermissionResultHandler();
        return res;
    }

    public void handleRequestResult(Activity activity, int code, String[] permissions, PermissionCallback callback) {
        // The flags are set before any check because isAnyPermissionForeverDenied counts only
        // flagged permissions; they are recorded even when the callback is null.
        for (String each : permissions) {
            AppSettings.setFlagTrue(each);
        }
        if (callback != null) {
            if (!PermissionHelper.arePermissionsGranted(activity, permissions)) {
                callback.onPermissionResult(code, false);
                if (PermissionHelper.isAnyPermissionForeverDenied(activity, permissions)) {
                    callback.onPermissionDeniedForever(code);
                }
            } else {
                callback.onPermissionResult(code, true);
            }

        }
    }

    public interface PermissionCallback {
        void onPermissionDeniedForever(int code);

        void onPermissionResult(int code, boolean granted);
    }
}
