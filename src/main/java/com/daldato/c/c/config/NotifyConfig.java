/*
 * Holds the notification polling timings as a lazily loaded, process-wide singleton. getInstance
 * builds it on first use through loadConfig. loadConfig prefers the cached config text from
 * ConfigStore, falls back to the notify.cfg asset, and hands the text to ConfigParser. setInstance
 * can replace the singleton with a non-null object, and getInterval chooses a request period from
 * the current network type.
 */
package com.daldato.c.c.config;

import android.content.Context;
import android.text.TextUtils;

import com.daldato.sdk.base.DebugConfig;
import com.daldato.core.notify.AppContext;
import com.daldato.sdk.core.store.ConfigStore;
import com.daldato.sdk.core.util.IoUtils;
import com.duapps.gifmaker.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * 推送配置。
 */
public class NotifyConfig implements Serializable {

    /**
     * Stays null while no config text is available. Then getInstance retries the load on each
     * later call and may return null.
     */
    private static NotifyConfig instance = null;

    /**
     * Package-private, so code in the same package can assign these fields; the defaults below
     * apply to any field left unset. 8 * 60 * 60 * 1000 is 28,800,000 ms, or 8 hours.
     */
    boolean fastMode = false;

    long mobileInterval = 8 * 60 * 60 * 1000;
    long wifiInterval = 8 * 60 * 60 * 1000;
    long shortInterval = 60 * 60 * 1000;

    long defaultInterval = 8 * 60 * 60 * 1000;

    // 更新频率，单位为毫秒
    long updateInterval = DebugConfig.debugMode ? 60000 : 12 * 60 * 60 * 1000;

    // 失败的重试间隔，单位为毫秒
    long retryInterval = 30 * 60 * 1000;

    /**
     * 直接设置当前单例值。
     * 
     * @param config 新单例对象。
     */
    public static synchronized void setInstance(NotifyConfig config) {
        // A null argument is ignored and the current instance is kept.
        if (config != null) {
            instance = config;
        }
    }

    /**
     * 获得当前单例值。
     * 
     * @return 当前单例值。
     */
    public static synchronized NotifyConfig getInstance() {
        if (instance == null) {
            instance = loadConfig();
        }

        return instance;
    }

    /**
     * 加载配置文件。
     * 
     * @return 当前配置文件内容。
     */
    public static NotifyConfig loadConfig() {
        String str = ConfigStore.getCachedConfig();
        if (TextUtils.isEmpty(str)) {
            str = readAsset(AppContext.get(), "notify.cfg");
            if (TextUtils.isEmpty(str)) {
                // Returning null here leaves the singleton unset.
                return null;
            }
        }

        return ConfigParser.parse(str);
    }

    private static String readAsset(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            return readStream(in);
        } catch (IOException e) {
            // Ignore
        } finally {
            // The asset stream is closed here whether reading succeeded or not. readStream leaves
            // closing its input to this caller.
            IoUtils.closeQuietly(in);
        }

        return null;
    }

    private static String readStream(InputStream in) {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            // Reads 8 KB chunks until read returns -1. toString then decodes the bytes with the
            // platform default charset.
            byte[] buf = new byte[8192];
            while (true) {
                int count = in.read(buf);
                if (count == -1) {
                    break;
                }

                out.write(buf, 0, count);
            }

            return out.toString();
        } catch (Exception e) {
            // Ignore
        } finally {
            IoUtils.closeQuietly(out);
        }

        return null;
    }

    /**
     * 获得动态调整的请求周期。
     * 
     * @return 请求周期，单位为毫秒
     */
    public long getInterval() {
        long interv = defaultInterval;
        // Checks run in order and the first match wins. Fast mode gives 3 minutes (180,000 ms). A
        // fast network gives shortInterval (1 hour), even if it is also mobile or Wi-Fi. Mobile
        // comes next, then Wi-Fi, and with none of these the result is defaultInterval.
        if (fastMode) {
            interv = 3 * 60 * 1000; // 3min
        } else if (NetworkUtils.isFast(AppContext.get())) {
            interv = shortInterval;
        } else if (NetworkUtils.isMobile(AppContext.get())) {
            interv = mobileInterval;
        } else if (NetworkUtils.isWifi(AppContext.get())) {
            interv = wifiInterval;
        }

        return interv;
    }

    /**
     * 通知请求失败后的重试间隔。
     * 
     * @return 请求间隔毫秒数。
     */
    public long getRetryInterval() {
        return retryInterval;
    }

    /**
     * 获取配置更新间隔。
     * 
     * @return 配置更新间隔毫秒数。
     */
    public long getUpdateInterval() {
        return updateInterval;
    }
}
