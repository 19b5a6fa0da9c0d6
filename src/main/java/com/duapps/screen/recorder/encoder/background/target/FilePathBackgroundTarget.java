/*
 * Background target that decodes an image file at the output size and uploads it as a texture.
 */
package com.duapps.screen.recorder.encoder.background.target;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.duapps.screen.recorder.gl.GlUtil;
import com.duapps.screen.recorder.utils.BitmapUtils;
import com.duapps.screen.recorder.utils.Size;

class FilePathBackgroundTarget extends BackgroundTarget<String> {

    private Bitmap decodeBitmap(String filePath, Size outputSize) {
        // An empty path yields no bitmap.
        return TextUtils.isEmpty(filePath) ? null : BitmapUtils.decodeBitmap(filePath, outputSize.getWidth(), outputSize.getHeight());
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    int[] createTexture(Size size) {
        Bitmap bitmap = decodeBitmap(config.src, size);
        // When decoding gives no bitmap the texture id is -1; otherwise the bitmap is uploaded
        // through loadBitmapTextureAndRecycle with true.
        return bitmap == null ? new int[]{-1} : new int[]{GlUtil.loadBitmapTextureAndRecycle(bitmap, true)};
    }
}
