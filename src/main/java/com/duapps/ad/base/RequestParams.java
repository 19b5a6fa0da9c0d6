package com.duapps.ad.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The query parameters every ad-server request starts with: who asks (device id, app package and
 * version) and in which language. Callers append their own parameters to the returned list.
 */
public class RequestParams {
    public static List<NameValuePair> build(Context context, String deviceId, boolean withDevice) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", deviceId));
        params.add(new BasicNameValuePair("pkg", context.getPackageName()));
        params.add(new BasicNameValuePair("vc", String.valueOf(getVersionCode(context))));
        Locale locale = Locale.getDefault();
        params.add(new BasicNameValuePair("locale", locale.getLanguage() + "_" + locale.getCountry()));
        // The device model and Android level, when the caller asks for them.
        if (withDevice) {
            params.add(new BasicNameValuePair("model", Build.MODEL));
            params.add(new BasicNameValuePair("sdk", String.valueOf(Build.VERSION.SDK_INT)));
        }
        return params;
    }

    private static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
