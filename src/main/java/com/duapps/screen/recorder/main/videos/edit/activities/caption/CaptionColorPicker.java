/*
 * Builds the bottom panel of the caption editor, where the user picks a text color and a font,
 * from an inflated layout that stays hidden until show is called. A ColorView reports each pick to
 * two preview swatches and then to the outer ColorPickListener. Its press callbacks move a
 * floating cursor swatch above the touch point, slide it in on press and hide it on release. A
 * FontView sends font choices to the same listener. Callers add the root to a parent with
 * attachTo, register a listener and call show with the current color and font name; tapping the
 * backdrop or the OK button hides the panel again.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.font.FontView;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.font.TypefaceInfo;
import com.duapps.screen.recorder.ui.FontTextView;

/**
 * 字幕编辑界面底部的颜色和字体选择界面,使用前先调用show方法使其可见，否则该控件默认为不可见的状态。
 */
public class CaptionColorPicker {
    private final Context context;
    private final ViewGroup root;
    private final ColorView colorView;
    /**
     * Pixel gap kept between the floating cursor swatch and the top of the color strip, read once
     * from a dimension resource.
     */
    private int cursorMarginBottom;
    private FontView fontPicker;
    /**
     * May stay null; both the color and font callbacks check it before forwarding.
     */
    private ColorPickListener listener;

    public CaptionColorPicker(final Context context) {
        this.context = context;
        cursorMarginBottom = context.getResources().getDimensionPixelSize(R.dimen.color_picker_cursor_margin_bottom);
        // Inflated with no parent so attachTo can add it later; because of that, the layout params
        // are set by hand at the end of the constructor.
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.du_caption_text_color_picker_layout, null);
        root.setVisibility(View.GONE);
        // Taps on the backdrop close the panel, like the OK button.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        final ColorPreviewView cursorPreview = (ColorPreviewView) root.findViewById(R.id.color_picker_cursor);
        cursorPreview.setEdgeLineWidth(ViewUtils.dpToPx(1.5f));
        cursorPreview.setEdgeLineColor(this.context.getResources().getColor(R.color.dugif_gray_bright_dark));
        final ColorPreviewView pickedPreview = (ColorPreviewView) root.findViewById(R.id.picked_color);
        pickedPreview.setEdgeLineWidth(ViewUtils.dpToPx(1.5f));
        pickedPreview.setEdgeLineColor(this.context.getResources().getColor(R.color.dugif_gray_bright_dark));
        colorView = (ColorView) root.findViewById(R.id.color_picker);
        colorView.setShowCursor(true);
        // The swatches are updated before the outer listener is told, so the panel shows the color
        // the caller receives; the finished callback is ignored.
        colorView.setOnColorPickListener(new ColorView.ColorPickListener() {

            @Override
            public void onColorPicked(int color) {
                cursorPreview.setPreviewColor(color);
                pickedPreview.setPreviewColor(color);
                if (listener != null) listener.onColorPicked(color);
            }

            @Override
            public void onColorPickFinished(int color) {
            }
        });
        colorView.setOnPressDownListener(new ColorView.PressListener() {
            @Override
            public void onPressDown(int x, int y) {
                updatePosition(x);
                cursorPreview.setVisibility(View.VISIBLE);
                // Starts the cursor one full height lower and animates it to zero offset, so it
                // slides up into place on each press.
                cursorPreview.setTranslationY(cursorPreview.getHeight());
                cursorPreview.animate().translationY(0).start();
            }

            @Override
            public void onPressMove(int x, int y) {
                updatePosition(x);
            }

            @Override
            public void onPressUp(int x, int y) {
                updatePosition(x);
                ViewUtils.getRelativeLocation(pickedPreview, root);
                cursorPreview.setVisibility(View.GONE);
            }

            // Places the cursor in root coordinates. With root height 1000, strip top at y=800 and
            // cursorMarginBottom 20, bottomMargin is 220, so the cursor's bottom sits 20px above
            // the strip; with strip x=40, touch x=100 and cursor width 60, leftMargin is 110,
            // which centers the cursor on the touch.
            void updatePosition(int x) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cursorPreview.getLayoutParams();
                Point point = ViewUtils.getRelativeLocation(colorView, root);
                lp.bottomMargin = root.getHeight() - point.y + cursorMarginBottom;
                lp.leftMargin = point.x + x - cursorPreview.getWidth() / 2;
                cursorPreview.setLayoutParams(lp);
            }
        });
        fontPicker = (FontView) root.findViewById(R.id.fontPicker);
        fontPicker.setOnFontPickerClickListener(new FontView.FontPickListener() {
            @Override
            public void onFontPicked(TypefaceInfo typeface) {
                if (listener != null) listener.onFontPicked(typeface);
            }
        });
        FontTextView colorOK = (FontTextView) root.findViewById(R.id.colorOK);
        colorOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // MATCH_PARENT makes the backdrop cover the whole parent, so taps outside the controls
        // reach the hide listener.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(lp);
        this.root = root;
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    /**
     * Makes the panel visible, then pushes the color into ColorView and the font name into
     * FontView; an empty or unknown name keeps the current font highlight.
     */
    public void show(int color, String typefaceUrl) {
        root.setVisibility(View.VISIBLE);
        colorView.setColor(color);
        fontPicker.setSelectedTypeface(typefaceUrl);
    }

    /**
     * Call once: a view can have only one parent, so adding root to a second parent throws.
     */
    public void attachTo(ViewGroup parent) {
        parent.addView(root);
    }

    public void setListener(ColorPickListener listener) {
        this.listener = listener;
    }

    interface ColorPickListener {
        void onColorPicked(int color);

        void onFontPicked(TypefaceInfo typefaceInfo);
    }
}
