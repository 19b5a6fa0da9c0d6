package com.duapps.ad.internal.utils;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.bumptech.glide.Glide;
import com.duapps.gifmaker.util.NetworkUtils;
import com.duapps.screen.recorder.utils.AppInstallUtils;

import java.nio.charset.Charset;

/**
 * The ad SDK's small helpers: screen units, network and package checks, and decoding of the
 * server's encoded settings.
 */
public class DensityUtils {
    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return AppInstallUtils.isAppInstalled(context, packageName);
    }

    /**
     * The server sends some settings as Base64 of UTF-8 text.
     */
    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), Charset.forName("UTF-8"));
    }

    /**
     * Frees the offer images held in memory when an offer wall page goes away.
     */
    public static void release(Context context) {
        if (context != null) {
            Glide.get(context).clearMemory();
        }
    }

    /**
     * Native ads of the ad network need Android 4.0 (API 14) or later.
     */
    public static boolean isNativeAdSupported() {
        return Build.VERSION.SDK_INT >= 14;
    }
}
