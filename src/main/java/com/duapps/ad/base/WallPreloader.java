package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.AdData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches the images of the offer wall's video ads ahead of time, each once per wall load.
 */
public class WallPreloader {
    private static WallPreloader instance;
    private final Set<String> preloaded = new HashSet<String>();

    private WallPreloader() {
    }

    public static synchronized WallPreloader getInstance(Context context) {
        if (instance == null) {
            instance = new WallPreloader();
        }
        return instance;
    }

    /**
     * Forgets what was preloaded for the previous wall load.
     */
    public synchronized void reset() {
        preloaded.clear();
    }

    public synchronized void preload(List<AdData> ads) {
        for (AdData ad : ads) {
            if (ad.imageUrl.length() > 0 && preloaded.add(ad.imageUrl)) {
                ImageLoader.getInstance().preload(ad.imageUrl);
            }
        }
    }
}
