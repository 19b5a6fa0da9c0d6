/*
 * Background target that uploads the frame's Bitmap source as a texture directly, without using
 * the output size.
 */
package com.duapps.screen.recorder.encoder.background.target;

import android.graphics.Bitmap;

import com.duapps.screen.recorder.gl.GlUtil;
import com.duapps.screen.recorder.utils.Size;

class BitmapBackgroundTarget extends BackgroundTarget<Bitmap> {

    @Override
    public void release() {
        super.release();
    }

    @Override
    int[] createTexture(Size size) {
        return new int[]{GlUtil.loadBitmapTexture(config.src)};
    }
}
