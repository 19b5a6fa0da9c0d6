/*
 * Builds ViewPager preview pages for still images. The ImageView is inflated and returned empty
 * straight away. A background task reads the image bounds, works out a size that fits the screen,
 * decodes a subsampled bitmap for that size and posts it to the view. If the bounds cannot be read
 * or decoding fails, the page stays blank, and the holder's selection callbacks do nothing.
 */
package com.duapps.gifmaker.mediapicker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.duapps.gif.emoji.gifmaker.R;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;

public class ImageItemCreator implements PreviewItemCreator {

    private float computeScale(Context context, String path) {
        float scale;
        int[] sizes = getImageSize(path);
        if (sizes[0] == 0 || sizes[1] == 0) {
            scale = 0.0f;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
            scale = Float.valueOf(dm.widthPixels) / sizes[0];
        }
        return scale;
    }

    /**
     * Scales the image evenly by the smaller of the width and height ratios so that both sides fit
     * the screen. For a 4000x3000 image on a 1080x1920 screen the ratios are 0.27 and 0.64, so the
     * fit is 1080x810. Returns {0, 0} when the bounds cannot be read.
     */
    private float[] computeFitSize(Context context, String path) {
        int[] sizes = getImageSize(path);
        float[] size = null;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getMetrics(dm);
        if (sizes[0] == 0 || sizes[1] == 0) {
            size = new float[]{0f, 0f};
        } else {
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            float scale = Math.min(Float.valueOf(screenWidth) / sizes[0],
                Float.valueOf(screenHeight) / sizes[1]);
            size = new float[]{sizes[0] * scale, sizes[1] * scale};
        }
        return size;
    }

    private int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, which keeps
        // this cheap enough to call several times per page.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        return new int[]{width, height};
    }

    private View createImageView(ViewGroup container, final String path,
        final View.OnClickListener listener) {
        final Context context = container.getContext();
        Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));
        final ImageView imageView = (ImageView) LayoutInflater.from(context)
            .inflate(R.layout.__picker_picker_item_pager, container, false);
        final Uri captured = uri;
        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                float scale = computeScale(context, path);
                float[] contentSize = computeFitSize(context, path);
                // The task stops here, leaving the page blank, when there is no positive fit size.
                if (!(contentSize[0] > 0 && contentSize[1] > 0)) {
                    return;
                }
                com.davemorrissey.labs.subscaleview.ImageSource attacher =
                        com.davemorrissey.labs.subscaleview.ImageSource.uri(captured);
                int[] sizes = getImageSize(path);
                // The bounds are read again; a non-positive value ends the task with a blank page.
                if (sizes[0] <= 0 || sizes[1] <= 0) {
                    return;
                }
                attacher.dimensions(sizes[0], sizes[1]);
                // 加载图片
                BitmapFactory.Options options = new BitmapFactory.Options();
                // For a 2160x1080 image, the 1080x540 fit gives a width ratio of 2.0 and a height
                // ratio of 2.0. That makes inSampleSize = ceil(2.0) =
                // 2.
                float widthScale =
                    Math.max(1.0f, Float.valueOf(sizes[0]) / contentSize[0]);
                float heightScale =
                    Math.max(1.0f, Float.valueOf(sizes[1]) / contentSize[1]);
                // The larger ratio is rounded up, so 1.4 becomes 2. BitmapFactory also rounds a
                // value that is not a power of two down to one, so 3 acts as 2.
                options.inSampleSize = (int) Math
                    .ceil((double) (Math.max(Math.max(1.0f, widthScale), Math.max(1.0f, heightScale)))
                        * 1.0f);
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap == null) {
                    return;
                }
                Logger.log("ViewPagerImageItemCreator",
                    path + "use " + bitmap.getByteCount() / 1024 / 1024);
                // The bitmap is posted to the view because views may only be changed on the main
                // thread.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return imageView;
    }

    @Override
    public PreviewItemHolder createHolder(ViewGroup parent, String path,
        View.OnClickListener clickListener, boolean firstLoad) {
        View view = createImageView(parent, path, clickListener);
        // firstLoad is not used; every image page starts loading as soon as it is created.
        return new ImageItemHolder(view);
    }

    class ImageItemHolder extends PreviewItemHolder {

        public ImageItemHolder(View view) {
            super(view);
        }

        @Override
        public void onSelected() {
        }

        @Override
        public void onDeselected() {
        }
    }
}
