/*
 * A decoration showing multi-line text: the text is split on newlines, and width and height come
 * from measuring those lines with CaptionUtils, so each change to text, font, size or spacing
 * remeasures the box. The lines are drawn inside the rotated canvas of the base item. Sizes
 * reached through scale are limited to a range read from dimension resources, while setScaleX and
 * setTextSize with checkSize false skip that range.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.decoration;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.CaptionUtils;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.font.TypefaceInfo;

public class TextDecoration extends DecorationItem {
    private static final String TAG = "TextDecorationItem";
    static int defaultTextSize;
    static int minTextSize ;
    static int maxTextSize;

    private String text;
    private String[] lines;
    private float lineSpacing;
    private Paint textPaint;
    private TypefaceInfo font = new TypefaceInfo();
    private final Resources resources = GIFMakerApp.getInstance().getResources();

    public TextDecoration(int centerX, int centerY) {
        super(centerX, centerY);
        // Zero marks the shared sizes as not yet loaded, so the first instance reads them from
        // resources once.
        if (defaultTextSize == 0) {
            defaultTextSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_default_text_size);
            minTextSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_min_text_size);
            maxTextSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_max_text_size);
        }
        lineSpacing = resources.getDimensionPixelSize(R.dimen.durec_text_decor_default_space_size);
        textPaint = new Paint();
        textPaint.setTextSize(defaultTextSize);
        textPaint.setAntiAlias(true);
        updateWidth();
        updateHeight();
    }

    public TextDecoration(TextDecoration textDecorationItem) {
        super(textDecorationItem);
        this.lineSpacing = textDecorationItem.getLineSpacing();
        this.textPaint = new Paint(textDecorationItem.getTextPaint());
        // The source's text must be non-null, because setText calls split on it.
        setText(textDecorationItem.getText());
        setFont(textDecorationItem.getFont());
    }

    private void scaleTextSize(float scale, boolean checkSize) {
        float newFontSize = textPaint.getTextSize() * scale;
        if (checkSize) {
            // The negated comparisons also reject NaN; a refused size changes nothing, so size 40
            // with a maximum of 60 and scale 2 gives 80 and is ignored.
            if (!(newFontSize <= maxTextSize) || !(newFontSize >= minTextSize)) {
                Logger.log(TAG, "the font size is not rightful which must between sMaxFontSize and sMinFontSize");
                return;
            }
        }
        // super.scale multiplies width and height, but updateWidth and updateHeight then replace
        // them with measured values.
        super.scale(scale);
        textPaint.setTextSize(newFontSize);
        lineSpacing *= scale;
        updateWidth();
        updateHeight();
    }

    private void drawLines(Canvas canvas) {
        Logger.log(TAG, "lines count = " + lines.length);
        // lineSpacing acts as an inset from the left and top of the box, and subtracting
        // fontMetrics.top, which is negative, moves the first baseline down by the font's top
        // extent.
        float x = (float) this.centerX - width / 2 + lineSpacing ;
        float y = (float) this.centerY - height / 2 - textPaint.getFontMetrics().top + lineSpacing;
        Logger.log(TAG, "x:" + x + " y:" + y);
        Rect bounds = new Rect();
        float fontHeight = CaptionUtils.getFontHeight(textPaint);
        for (int i = 0; i < lines.length; i++) {
            if(!TextUtils.isEmpty(lines[i])) {
                textPaint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
                // Subtracting bounds.left lines up each line's drawn glyphs with x even when the
                // first glyph starts right of its origin.
                canvas.drawText(lines[i], x - bounds.left, y, textPaint);
            }
            // Empty lines draw nothing but still advance y, so blank lines keep their height.
            y += fontHeight;
        }
    }

    private float getLineSpacing() {
        return lineSpacing;
    }

    private void updateWidth() {
        this.width = CaptionUtils.measureLinesWidth(lines, textPaint, lineSpacing);
    }
    private void updateHeight() {
        this.height = CaptionUtils.measureLinesHeight(lines, textPaint, lineSpacing);
    }

    private Paint getTextPaint() {
        return textPaint;
    }

    public void setTextSize(float size, boolean checkSize) {
        if (checkSize) {
            if (!(size <= maxTextSize) || !(size >= minTextSize)) {
                return;
            }
        }
        // Spacing keeps its ratio to the text size: going from 20 to 30 multiplies lineSpacing by
        // 1.5.
        float textSizeChange = size / textPaint.getTextSize();
        textPaint.setTextSize(size);
        lineSpacing = textSizeChange * lineSpacing;
        updateWidth();
        updateHeight();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setFont(TypefaceInfo font) {
        this.font = font;
        // A null font is stored, so getFont then returns null, while the paint keeps its previous
        // typeface.
        if (this.font != null) {
            textPaint.setTypeface(this.font.typeface);
            updateHeight();
            updateWidth();
        }
    }

    public void setText(String text) {
        this.text = text;
        // String.split drops trailing empty strings, so "a\n" gives one line while "a\n\nb" gives
        // three with a blank middle.
        this.lines = text.split("\n");
        updateWidth();
        updateHeight();
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        drawLines(canvas);
    }

    @Override
    public void scale(float scale) {
        scaleTextSize(scale, true);
    }

    @Override
    public void setScaleX(float scale) {
        super.setScaleX(scale);
        // Unchecked, so a view resize always rescales the text by the width ratio
        // DecorationManager.onSizeChanged passes.
        scaleTextSize(scale , false);
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public TypefaceInfo getFont() {
        return font;
    }

    public String getText() {
        return text;
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }
}
