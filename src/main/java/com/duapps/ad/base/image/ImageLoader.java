package com.duapps.ad.base.image;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.duapps.ad.base.PackageInstallHandler;

/**
 * Shows and preloads the offers' icons and images through Glide.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void displayImage(String url, ImageView imageView) {
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }

    /**
     * Fetches the image into Glide's caches so that it shows at once later. Needs the SDK started
     * (PackageInstallHandler.init), since no view gives a context here.
     */
    public void preload(String url) {
        Glide.with(PackageInstallHandler.getInstance().getContext()).load(url).preload();
    }
}
