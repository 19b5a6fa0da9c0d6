package com.daldato.base.device;

import android.content.Context;
import android.os.Build;

/**
 * The device's model and Android version, for problem reports.
 */
public class DeviceInfo {

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }
}
