package com.duapps.ad.base;

import android.content.Context;

/**
 * The screen orientation sent with native-ad requests, as Configuration.orientation gives it
 * (1 portrait, 2 landscape).
 */
public class DeviceOrientation {
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
