package com.duapps.giffeed.stats;

import android.net.Uri;
import android.text.TextUtils;

/**
 * api链接拼接
 *
 */
public class ApiUrlBuilder {
    private StringBuilder url;
    private static boolean useHttps = true;
    /**
     * Scheme, host and path prefix of the feed API when set, e.g. "http://127.0.0.1:8080/portal/gif"
     * for a local server; null uses the feed's own host. Read from the system property
     * "giffeed.api.base" at start, or set through setBaseUrl.
     */
    private static String baseUrl = System.getProperty("giffeed.api.base");
    /**
     * True until the first parameter is written, so that only the first parameter gets "?".
     */
    private boolean firstParam;

    public static boolean isHttps() {
        return useHttps;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getScheme() {
        return isHttps()? "https" : "http";
    }

    private String nextSeparator() {
        String separator;
        if (firstParam) {
            firstParam = false;
            separator = "?";
        } else {
            separator = "&";
        }
        return separator;
    }

    public String build() {
        return url.toString();
    }

    /**
     * Must be called before appendParam or build, which both use url.
     */
    public void initPath(String path) {
        if (!TextUtils.isEmpty(baseUrl)) {
            url = new StringBuilder(baseUrl).append(path);
        } else {
            url = new StringBuilder(getScheme())
                    .append("://")
                    .append("api.feed.example")
                    .append("/portal/gif")
                    .append(path);
        }
        firstParam = true;
    }

    public void appendParam(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            this.url.append(nextSeparator())
                    .append(key)
                    .append("=")
                    .append(Uri.encode(value));
        }
    }


}
