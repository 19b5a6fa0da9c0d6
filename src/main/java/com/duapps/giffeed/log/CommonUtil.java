/*
 * Static helpers shared by the feed: dp to pixel conversion, array min and max, locale and hash
 * strings, screen width and network checks. isNetworkAllowed combines a stored auto-play state
 * from FeedPreferences with isWifiConnected, using the context held by FeedGlobals.
 */
package com.duapps.giffeed.log;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.duapps.giffeed.FeedGlobals;
import com.duapps.giffeed.stats.FeedPreferences;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CommonUtil {
    public static int dpToPx(Context context, float dp)
    {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 5dp at density 1.5 is 7.5,
        // plus 0.5 is 8.0, so the result is 8.
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    // get min value from array
    public static int minOf(int[] array) {
        // Seeding with the first element means an empty array throws
        // ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
        int value = array[0];
        for (int temp : array) {
            value = (temp < value) ? temp : value;
        }
        return value;
    }

    public static int maxOf(int[] array) {
        // maxOf has the same precondition as minOf: the array must hold at least one element.
        int value = array[0];
        for (int temp : array) {
            value = (temp > value) ? temp : value;
        }
        return value;
    }

    public static String getLocaleString(Context context) {
        String locale;
        try {
            Configuration conf = context.getResources().getConfiguration();
            Locale localeObj = conf.locale;
            // Joins language and country with a hyphen, such as en-US. A locale with no country
            // yields a trailing hyphen, such as en-.
            locale = String.format("%s-%s", localeObj.getLanguage(), localeObj.getCountry());
        } catch (Exception e) {
            DuLog.error("Util", "get locale exception");
            // If reading the resource configuration throws, the JVM default locale is used in the
            // same format.
            locale = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        }
        return locale;
    }

    // md5 encript
    public static String md5(String string) {
        byte[] hash;
        try {
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            hash = MessageDigest.getInstance("md5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("no this md5！");
        }
        // Signum 1 keeps the digest positive. BigInteger drops leading zero nibbles, so a digest
        // starting with byte 0x0f prints 31 digits, and the loop below inserts one zero.
        StringBuilder hex = new StringBuilder(new BigInteger(1, hash).toString(16));
        // left-pad with zeros to 32 hex digits
        int padding = 32 - hex.length();
        for (int i = 0; i < padding; i++) {
            hex.insert(0, "0");
        }
        return hex.toString();
    }

    public static boolean isNetworkAllowed() {
        boolean result;
        // State 1 always allows the network, -1 allows it only on a connected Wi-Fi network, and
        // any other value blocks it.
        int state = FeedPreferences.getAutoPlayState();
        if (state == 1) {
            result = true;
        } else if (state == -1) {
            Context context = FeedGlobals.getContext();
            result = isWifiConnected(context);
        } else {
            result = false;
        }
        return result;
    }

    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // This reads the default display's width in pixels, so the value follows the current
        // orientation.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static String toUpper(String string) {
        // Null and empty strings are returned unchanged. toUpperCase uses the default locale.
        return TextUtils.isEmpty(string) ? string : string.toUpperCase();
    }

    /*
 * 获取wifi网络状态
 */
    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device with no Wi-Fi interface gets null here, and that counts as not connected.
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    public static boolean isNetworkActive(Context context)
    {
        boolean flag = true;
        // The string is the value of Context.CONNECTIVITY_SERVICE. A connecting network counts as
        // active, while a missing service or no active network returns false.
        ConnectivityManager connectivitymanager = (ConnectivityManager)context.getSystemService("connectivity");
        if (connectivitymanager == null)
        {
            flag = false;
        } else
        {
            NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
            if (networkinfo == null || !networkinfo.isConnectedOrConnecting())
            {
                return false;
            }
        }
        return flag;
    }
}
