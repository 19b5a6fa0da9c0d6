package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.entity.AdData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The native ads the server sent last, by package name, for the life of the process.
 */
public class NativeAdStore {
    private static NativeAdStore instance;
    private final Map<String, AdData> ads = new HashMap<String, AdData>();

    private NativeAdStore() {
    }

    public static synchronized NativeAdStore getInstance(Context context) {
        if (instance == null) {
            instance = new NativeAdStore();
        }
        return instance;
    }

    public synchronized void saveAds(List<AdData> newAds) {
        for (AdData ad : newAds) {
            ads.put(ad.pkgName, ad);
        }
    }
}
