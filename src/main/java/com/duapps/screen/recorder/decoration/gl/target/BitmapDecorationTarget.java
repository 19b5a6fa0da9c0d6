/*
 * Uploads the config's Bitmap as a GL texture through GlUtil.loadBitmapTexture; surfaceSize is not
 * used.
 */
package com.duapps.screen.recorder.decoration.gl.target;

import android.graphics.Bitmap;

import com.duapps.screen.recorder.gl.GlUtil;
import com.duapps.screen.recorder.utils.Size;

/**
 * 描述：绘制Bitmap到纹理
 */
 class BitmapDecorationTarget extends DecorationTarget<Bitmap> {

    @Override
    public void release() {
        super.release();
    }

    @Override
    int[] renderToTexture(Size surfaceSize) {
        Bitmap bitmap = config.src;
        return new int[]{GlUtil.loadBitmapTexture(bitmap)};
    }
}
