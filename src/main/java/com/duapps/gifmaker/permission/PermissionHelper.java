/*
 * Decides whether a permission is really usable by stacking four checks in isPermissionGranted:
 * the runtime grant, the app-op mode, the system permission controller service, and the device
 * guide from PermissionGuides. A permission counts as granted only if all four agree. The op and
 * controller checks fall back to allowing when their reflective calls throw.
 * isAnyPermissionForeverDenied combines these checks with the per-permission AppSettings flag that
 * PermissionResultHandler sets after each request.
 */
package com.duapps.gifmaker.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.briromex.base.log.Logger;
import com.briromex.base.AppSettings;

import java.lang.reflect.Method;

/**
 * 权限检查工具类，通过 context#checkSelfPermission和AppOpsManager来检查权限，
 * 另外还会检查控制面板和特殊设备中的权限设置
 */
public class PermissionHelper {
    /**
     * Maps a permission to an AppOpsManager op code. On API 23+ it calls the hidden
     * permissionToOpCode through reflection. A failure or a negative result drops to the fixed
     * table in getFallbackOpCode, and an unknown permission ends as -1.
     */
    public static int getOpCode(String permission) {
        int code = -1;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Class clazz = AppOpsManager.class;
                Method amtd = clazz.getMethod("permissionToOpCode", String.class);
                // The method is static, so the Class object is passed as receiver; the cast
                // unboxes the returned Integer.
                code = (int) amtd.invoke(clazz, permission);
            } catch (Exception e) {
                Logger.logException("PermissionChecker", e);
            }
        }

        if (code < 0) {
            code = getFallbackOpCode(permission);
        }
        return code;
    }

    /**
     * 检查是否有权限被用户彻底拒绝（勾选了下次不再继续之类）
     *
     * @param activity    context对象
     * @param permissions 权限列表
     */
    public static boolean isAnyPermissionForeverDenied(Activity activity, String[] permissions) {
        boolean foreverForbid = false;
        // Granted permissions are skipped. A denied one counts as forever denied only if its
        // AppSettings flag is set and the system no longer asks for a rationale. The first such
        // permission ends the scan. An unflagged permission is not counted even when
        // shouldShowRequestPermissionRationale returns false, as it does before the first request.
        for (String each : permissions) {
            if (isPermissionGranted(activity, each)) {
                continue;
            }
            if (AppSettings.isFlagSet(each) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, each)) {
                foreverForbid = true;
                Logger.debug("PermissionChecker", "PermissionForeverForbid <" + each + "> is denied by op manager");
                break;
            }
        }
        return foreverForbid;
    }

    /**
     * Throws IllegalArgumentException for null. The checks short-circuit in order: a later check,
     * including the device guide's reflective call, runs only after the earlier ones pass, and
     * each outcome is logged.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        boolean granted = false;
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        if (isGrantedAtRuntime(context, permission)) {
            Logger.debug("PermissionChecker", "Permission <" + permission + "> is granted");
            if (isOpAllowed(context, permission)) {
                Logger.debug("PermissionChecker", "Permission <" + permission + "> is granted by op manager");
                if (isGrantedByController(permission)) {
                    Logger.debug("PermissionChecker", "Permission <" + permission + "> is granted by permission controller");
                    if (PermissionGuides.getInstance().checkPermission(context, permission)) {
                        Logger.debug("PermissionChecker", "Permission <" + permission + "> is granted by special device model");
                        granted = true;
                    } else {
                        Logger.debug("PermissionChecker", "Permission <" + permission + "> is denied by special device model");
                    }
                } else {
                    Logger.debug("PermissionChecker", "Permission <" + permission + "> is denied by permission controller");
                }
            } else {
                Logger.debug("PermissionChecker", "Permission <" + permission + "> is denied by op manager");
            }
        } else {
            Logger.debug("PermissionChecker", "Permission <" + permission + "> is denied");
        }
        return granted;
    }

    /**
     * Stops at the first denied permission; an empty array yields true.
     */
    public static boolean arePermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls AppOpsManager.checkOp reflectively with the permission's op code, the calling uid from
     * Binder and this package; only MODE_ALLOWED counts as allowed.
     */
    public static boolean isOpAllowed(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        Object appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE);
        Class clazz = appOpsManager.getClass();
        int paramCount = 3;
        String methodRef = "checkOp";
        int permCode = getOpCode(permission);
        Class[] paramTypes;
        Object[] paramValues;
        // A code that is not positive, such as -1 for an unmapped permission, skips the query and
        // allows. Reflection failures also allow, so this check denies only when the op manager
        // returns another mode.
        if (permCode > 0) {
            try {
                paramTypes = new Class[paramCount];
                paramTypes[0] = int.class;
                paramTypes[1] = int.class;
                paramTypes[2] = String.class;
                Method method = clazz.getMethod(methodRef, paramTypes);
                paramValues = new Object[paramCount];
                paramValues[0] = permCode;
                paramValues[1] = Binder.getCallingUid();
                paramValues[2] = context.getPackageName();
                int result = (int) method.invoke(appOpsManager, paramValues);
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                Logger.logException("PermissionChecker", e);
                return true;
            }
        }
        return true;
    }

    /**
     * Asks the system permission controller service, reached through ServiceManager by reflection,
     * whether this process's pid and uid hold the permission. Any exception leaves the default
     * true.
     */
    public static boolean isGrantedByController(String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        boolean allowed = true;
        try {
            Class smClass = Class.forName("android.os.ServiceManager");
            Method getSrv = smClass.getMethod("getService", String.class);
            IBinder binder = (IBinder) getSrv.invoke(smClass, "permission");

            Class stubClass = Class.forName("android.os.IPermissionController$Stub");
            Method asIntf = stubClass.getMethod("asInterface", IBinder.class);

            Object instance = asIntf.invoke(stubClass, binder);
            Class instanceClass = instance.getClass();
            Method ckPermSVC = instanceClass.getDeclaredMethod("checkPermission", String.class, int.class, int.class);
            allowed = (boolean) ckPermSVC.invoke(instance, permission, Process.myPid(), Process.myUid());
        } catch (Exception e) {
            Logger.logException("PermissionChecker", e);
        }
        return allowed;
    }

    /**
     * Fixed codes used when the reflective lookup gives nothing. They cover three permissions; any
     * other returns -1, which isOpAllowed treats as allowed.
     */
    private static int getFallbackOpCode(String permission) {
        int code = -1;
        if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            code = 27;
        } else if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            code = 26;
        } else if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            code = 60;
        }
        return code;
    }

    public static boolean isGrantedAtRuntime(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        // Below API 23 permissions are granted at install time, so the runtime check is skipped.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
