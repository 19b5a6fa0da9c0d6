/*
 * Draws one subtitle item on a view: the text is split on newlines, sized and placed relative to
 * the view's current size, and rotated about its center. setItem turns the item's fractional
 * center and size into pixels and caches the line metrics, and onDraw reads only those cached
 * values. Because the conversion uses getWidth and getHeight, onSizeChanged reruns setItem with
 * the stored item.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;

public class CaptionPreviewView extends View {
    private TextPaint paint;
    private VideoEditPlayerInfo.SubtitleItem item;
    private Resources resources;
    private String[] lines;
    private float centerX;
    private float centerY;
    /**
     * Inset on every side of the text block, counted into both the measured width and height.
     */
    private int padding;
    private float textWidth;
    private float textHeight;

    public CaptionPreviewView(Context context) {
        this(context, null);
    }

    public CaptionPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CaptionPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resources = context.getResources();
        padding = resources.getDimensionPixelSize(R.dimen.durec_text_decor_default_space_size);
        paint = new TextPaint();
        paint.setAntiAlias(true);
    }

    /**
     * Widest line plus padding on both sides; lines measuring 80 and 120 with padding 8 give 136.
     */
    private float measureMaxWidth(String[] lines) {
        float maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, paint.measureText(line));
        }
        return maxWidth + 2 * padding;
    }

    private float measureHeight(String[] lines) {
        return getLineHeight() * lines.length + 2 * padding;
    }

    /**
     * Ascent is negative, so this is the full line height; it sets both the block height and the
     * step between baselines.
     */
    private float getLineHeight() {
        return paint.descent() - paint.ascent();
    }

    public void setItem(VideoEditPlayerInfo.SubtitleItem item) {
        if (item != null && !TextUtils.isEmpty(item.text)) {
            lines = item.text.split("\n");
            // textSize is a fraction of view width: 0.05 on a 720px view gives 36px. Before layout
            // the width is 0, and onSizeChanged recomputes it.
            paint.setTextSize(item.textSize * getWidth());
            paint.setColor(item.textColor);
            textWidth = measureMaxWidth(lines);
            textHeight = measureHeight(lines);
            centerX = getWidth() * item.centerX;
            centerY = getHeight() * item.centerY;
        } else {
            lines = null;
        }
        this.item = item;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (item == null) {
            canvas.drawColor(Color.TRANSPARENT);
            return;
        }
        // Reached when the item exists but its text is empty.
        if (lines == null) return;
        canvas.save();
        canvas.rotate(item.rotate, centerX, centerY);
        float x = centerX - textWidth / 2 + padding;
        // The block's top is centerY - textHeight/2; adding padding and -ascent puts the first
        // baseline so the glyph tops meet the padded edge.
        float y = centerY - textHeight / 2 - paint.ascent() + padding;
        for (int i = 0; i < lines.length; i++) {
            // Empty lines from consecutive newlines draw nothing but still advance y, so blank
            // lines keep their space.
            if (!TextUtils.isEmpty(lines[i])) canvas.drawText(lines[i], x, y, paint);
            y += getLineHeight();
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (item != null) setItem(item);
    }
}
