/*
 * Static helpers that measure multi-line caption text and keep captions inside a drawing area.
 * Width is the widest line's tight glyph bounds, and height is font height times line count, each
 * optionally padded. placeInArea shrinks the area, rotates the caption box about its center and,
 * if the rotated box misses the shrunken area, moves the center just far enough to touch it.
 * layoutCaptions does this for each subtitle, turning its fractional center and size into pixels
 * and writing the corrected center back as fractions.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.briromex.base.log.Logger;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;

import java.util.List;

public class CaptionUtils {
    private final static String TAG = CaptionUtils.class.getSimpleName();

    /**
     * 获取文本的高度
     *
     * @param paint 用于绘制文本的画笔
     * @return 文本的高度
     */
    public static float getFontHeight(Paint paint) {
        // A null paint yields 0, which also makes measureLinesHeight return just the padding.
        if (paint == null) return 0;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Uses top and bottom rather than ascent and descent, so the height is at least as tall as
        // the line height CaptionPreviewView uses.
        return fm.bottom - fm.top;
    }

    /**
     * 获取文本的宽度
     *
     * @param text     待测的文本，可能有回车
     * @param textSize 字体的大小
     * @return 文本的宽度
     */
    public static float measureTextWidth(String text, float textSize) {
        float width = 0;
        if (!TextUtils.isEmpty(text)) {
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            String[] lines = text.split("\n");
            Rect rect = new Rect();
            for (String line : lines) {
                if (line == null) continue;
                // getTextBounds gives ink bounds, not advance width, so leading and trailing
                // spaces add nothing to the width.
                paint.getTextBounds(line, 0, line.length(), rect);
                width = Math.max(width, rect.width());
            }
        }
        return width;
    }

    /**
     * 测量文本的高度
     *
     * @param text     文本
     * @param textSize 字体大小
     * @return 文本高度
     */
    public static float measureTextHeight(String text, float textSize) {
        float height = 0;
        if (TextUtils.isEmpty(text)) {
            return height;
        }
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        String[] lines = text.split("\n");
        // String.split drops trailing empty strings, so "a\n" counts as one line while "a\n\nb"
        // counts as three.
        height = getFontHeight(paint) * lines.length;
        return height;
    }

    /**
     * 根据现有的描边宽度和行数确定line的宽
     *
     * @param lines   文字行
     * @param paint   绘制文字用的paint
     * @param padding 描边的宽度
     * @return line的宽
     */
    public static float measureLinesWidth(String[] lines, Paint paint, float padding) {
        float width = 0;
        if (lines == null || paint == null) {
            return width;
        }
        Rect rect = new Rect();
        for (String line : lines) {
            if (line == null) continue;
            paint.getTextBounds(line, 0, line.length(), rect);
            width = Math.max(width, rect.width());
        }
        // Padding is added even when there are no lines, so an empty array gives 2 * padding.
        width += 2 * padding;
        return width;
    }

    /**
     * 根据现有的描边宽度和行数确定line的高度
     *
     * @param lines   文字行
     * @param paint   绘制文字用的paint
     * @param padding 描边的宽度
     * @return line的高
     */
    public static float measureLinesHeight(String[] lines, Paint paint, float padding) {
        // A null array counts as zero lines, giving just 2 * padding.
        return getFontHeight(paint) * (lines == null ? 0 : lines.length) + 2 * padding;
    }

    /**
     * 将位置区域移动到rotate后尽量在area区域内
     *
     * @param pos    字幕位置
     * @param area   实际的绘制区域
     * @param degree 旋转角度
     */
    public static void placeInArea(Context context, RectF pos, float degree, Rect area) {
        // 首先判断area的大小，最大内缩为8个最小内缩距离
        int pad = context.getResources().getDimensionPixelSize(R.dimen.durec_text_decor_default_space_size) * 8;
        // Caps the inset at half the smaller side minus 5 so the area keeps a positive size: for
        // 200x100 with a dimension of 6, 48 is capped to 45, leaving 110x10. The area passed in is
        // changed in place.
        pad = Math.min(Math.min(area.width(), area.height()) / 2 - 5, pad);
        area.left += pad;
        area.top += pad;
        area.right -= pad;
        area.bottom -= pad;
        Logger.d(TAG, "pos:" + pos.toString());
        Logger.d(TAG, "area:" + area.toString());
        RectF rotate = new RectF();
        Matrix matrix = new Matrix();
        matrix.setRotate(degree, pos.centerX(), pos.centerY());
        // mapRect gives the axis-aligned bounds of the rotated box; rotating about its own center
        // leaves the center unchanged, so x and y start at the original center.
        matrix.mapRect(rotate, pos);
        float x = rotate.centerX(), y = rotate.centerY();
        Logger.d(TAG, "rotate:" + rotate.toString());
        // If they overlap, the center is kept; intersect clips rotate in that case, but only x and
        // y are used afterwards.
        if (!rotate.intersect(area.left, area.top, area.right, area.bottom)) {
            Logger.d(TAG, "not intersect");
            // Each test moves the center by the gap to the nearest area edge: rotate.right 30 and
            // area.left 45 shift x by +15. Horizontal and vertical are handled independently.
            if (rotate.right < area.left) {
                x += area.left - rotate.right;
            }
            if (rotate.bottom < area.top) {
                y += area.top - rotate.bottom;
            }
            if (rotate.left > area.right) {
                x -= rotate.left - area.right;
            }
            if (rotate.top > area.bottom) {
                y -= rotate.top - area.bottom;
            }
        }
        // Rebuilds pos around the new center with its old size; 2 * x - left equals x + width / 2.
        pos.left = x - pos.width() / 2;
        pos.right = 2 * x - pos.left;
        pos.top = y - pos.height() / 2;
        pos.bottom = 2 * y - pos.top;
        Logger.d(TAG, "final pos:" + pos.toString());
    }

    /**
     * 将字幕规整到区域内
     *
     * @param items  字幕
     * @param width  区域的宽度
     * @param height 区域的高度
     */
    public static void layoutCaptions(Context context, List<VideoEditPlayerInfo.SubtitleItem> items, int width, int height) {
        // A null or empty list leaves nothing changed.
        if (null == items || items.isEmpty()) return;
        Rect area = new Rect(0, 0, width, height);
        RectF pos = new RectF();
        for (VideoEditPlayerInfo.SubtitleItem item : items) {
            // 首先根据字幕的位置以及依照字幕的宽和高计算出位置
            float x = item.centerX * width;
            float y = item.centerY * height;
            // Text size is textSize times area width, the same scale CaptionPreviewView uses to
            // draw it.
            float w = measureTextWidth(item.text, item.textSize * width);
            float h = measureTextHeight(item.text, item.textSize * width);
            // 计算旋转后的final包围盒
            pos.set(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
            // placeInArea会内缩传入的区域，每个字幕使用一份副本
            placeInArea(context, pos, item.rotate, new Rect(area));
            // Only the center is written back; text size and rotation stay as they were.
            float cx = pos.centerX();
            float cy = pos.centerY();
            item.centerX = cx / width;
            item.centerY = cy / height;
        }
    }
}
