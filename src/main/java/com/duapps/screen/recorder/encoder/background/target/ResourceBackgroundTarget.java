/*
 * Background target that draws a drawable resource into a new ARGB bitmap no larger than the
 * output and uploads that bitmap as a texture.
 */
package com.duapps.screen.recorder.encoder.background.target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.screen.recorder.media.encoder.video.background.BackgroundFrame;
import com.duapps.screen.recorder.gl.GlUtil;
import com.duapps.screen.recorder.utils.BitmapUtils;
import com.duapps.screen.recorder.utils.Size;

class ResourceBackgroundTarget extends BackgroundTarget<Integer> {
    private static Bitmap drawResource(BackgroundFrame<Integer> config, Size outputSize) {
        Size resourceSize = BitmapUtils.getResourceBounds(config.src);
        // Each side is the smaller of the output size and the resource size, and the drawable is
        // stretched to fill it: output 1080x1920 with a 720x2000 resource gives a 720x1920 bitmap.
        int width = Math.min(outputSize.getWidth(), resourceSize.getWidth());
        int height = Math.min(outputSize.getHeight(), resourceSize.getHeight());
        Bitmap backgroundDrawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(backgroundDrawBitmap);
        // Loads the drawable through the application instance's resources, so the id must resolve
        // there.
        Drawable drawable = GIFMakerApp.getInstance().getResources().getDrawable(config.src);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(backgroundCanvas);
        return backgroundDrawBitmap;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    int[] createTexture(Size size) {
        Bitmap bitmap = drawResource(config, size);
        // Uploads the drawn bitmap the same way as the file-path target, passing true to
        // loadBitmapTextureAndRecycle.
        return bitmap == null ? new int[]{-1} : new int[]{GlUtil.loadBitmapTextureAndRecycle(bitmap, true)};
    }
}
