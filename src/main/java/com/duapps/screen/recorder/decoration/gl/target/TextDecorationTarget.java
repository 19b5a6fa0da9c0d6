/*
 * Draws a TextConfig's text into an ARGB bitmap and uploads it with GlUtil.createTexture.
 * renderText measures the lines and writes that size back into config.width and config.height, as
 * fractions when ratio is set, so the base class sizes the quad to the text. It then draws at 1.5
 * times that size, reduced by fitScale when the GL texture limit would be exceeded.
 */
package com.duapps.screen.recorder.decoration.gl.target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.CaptionUtils;
import com.duapps.screen.recorder.gl.GlUtil;
import com.duapps.screen.recorder.media.video.effect.decoration.item.DecorationConfig;
import com.duapps.screen.recorder.media.video.effect.decoration.item.text.TextConfig;
import com.duapps.screen.recorder.utils.Size;

/**
 * 描述：绘制文字到纹理
 */
class TextDecorationTarget extends DecorationTarget<TextConfig> {

    private static Bitmap renderText(DecorationConfig<TextConfig> config, Size surfaceSize) {
        // With no text there is no bitmap, and renderToTexture hands back -1 as the texture id.
        if (config.src.text == null) {
            return null;
        }
        TextConfig src = config.src;

        Paint paint = new Paint();
        // A ratio size is a fraction of the surface width: 0.05 on 1080 px gives 54 px.
        paint.setTextSize(src.ratio ? src.size * surfaceSize.getWidth() : src.size);
        paint.setColor(src.color);
        paint.setAntiAlias(true);

        if (src.typeface != null) {
            paint.setTypeface(src.typeface.typeface);
        }

        String[] lines = src.text.split("\n");
        float width = CaptionUtils.measureLinesWidth(lines, paint, 0);
        float height = CaptionUtils.measureLinesHeight(lines, paint, 0);

        config.width = config.ratio ? width / surfaceSize.getWidth() : width;
        config.height = config.ratio ? height / surfaceSize.getHeight() : height;

        RectF rect = computeBounds(config, surfaceSize);

        // Example: a 400x100 rect gives fitScale(600, 150), usually 1, so scale is 1.5 and the
        // bitmap is 600x150 with 1.5x the text size.
        float fit = fitScale(1.5f * rect.width(), 1.5f * rect.height());
        Logger.i("zsn", "scale:" + fit);
        float scale = 1.5f * fit;
        float deWidth = (float) Math.ceil(scale * rect.width());
        float deHeight = (float) Math.ceil(scale * rect.height());

        Bitmap bitmap = Bitmap.createBitmap((int) (deWidth),
                (int) (deHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setTextSize(scale * paint.getTextSize());
        width = CaptionUtils.measureLinesWidth(lines, paint, 0);
        height = CaptionUtils.measureLinesHeight(lines, paint, 0);
        float fontHeight = CaptionUtils.getFontHeight(paint);

        float x = deWidth / 2.0f - width / 2.0f;
        // Centres the block of lines; subtracting fontMetrics.top, which is negative, moves the
        // first baseline down by the ascent.
        float y = deHeight / 2.0f - height / 2.0f - paint.getFontMetrics().top;

        Rect bounds = new Rect();

        // x - bounds.left cancels each line's left glyph offset. Empty lines draw nothing but
        // still advance y by one font height.
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                paint.getTextBounds(line, 0, line.length(), bounds);
                canvas.drawText(line, x - bounds.left, y, paint);
            }
            y += fontHeight;
        }

        return bitmap;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    int[] renderToTexture(Size surfaceSize) {
        Bitmap bitmap = renderText(config, surfaceSize);
        if (bitmap == null) {
            return new int[]{-1};
        }
        return new int[]{GlUtil.createTexture(bitmap, true)};
    }

}
