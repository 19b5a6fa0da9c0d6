/*
 * Contract for device-specific guides: whether one applies here, how to open its permission
 * settings, and an extra grant check.
 */
package com.duapps.gifmaker.permission;

import android.content.Context;

/**
 * 权限引导接口类，不同厂商可以使用不同的方式到系统设置里面设置权限，进行引导
 */
public interface PermissionGuide {
    boolean isSupported();

    /**
     * 打开权限设置页面
     * @return true:成功打开设置页面,false:失败
     */
    boolean openSettings(Context context);

    /**
     * 检查指定权限是否已经授予
     */
    boolean checkPermission(Context context, String permission);
}
