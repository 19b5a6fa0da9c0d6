/*
 * Shows a horizontally scrolling three-row grid of font samples for the caption editor. The
 * constructor works out cell sizes from screen width and resource dimensions, builds a TableLayout
 * with three rows, and fills it from FontDownloadManager's font list, hiding itself when that list
 * is null. Font i goes to row i % 3, so the grid fills column by column. Each cell shows a sample
 * text tagged with its font name. Clicking a cell highlights it and reports a TypefaceInfo whose
 * url holds that name, and setSelectedTypeface highlights a cell by the same tag. selectedView
 * tracks the highlighted cell, starting with the first font.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.briromex.base.log.Logger;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.ViewUtils;
import com.duapps.screen.recorder.utils.DeviceUtils;

import java.util.List;

public class FontView extends HorizontalScrollView implements View.OnClickListener {
    private Context context;
    private TableLayout container;
    private TableRow firstRow;
    private TableRow secondRow;
    private TableRow thirdRow;

    /**
     * Fixed at construction from the device screen; rotation or resizing does not recompute cell
     * sizes.
     */
    private int screenWidth; // 宽
    private int fontViewHeight; // 高

    private int imageTopMargin; // 图片的top边距
    private int imageLeftMargin; // 图片的left边距

    private int paddingTop; // 父容器距离屏幕上侧的距离
    private int paddingLeft; // 父容器距离屏幕左侧的距离

    private int itemWidth; // 字体列表Item宽度
    private int itemHeight; // 字体列表Item高度

    private FontPickListener listener;
    private TextView selectedView;
    private int selectedColor;
    private int normalColor;
    private final FontStore fontStore;
    private List<FontDownloadManager.FontData> fontInfos;

    public FontView(Context context) {
        this(context, null);
    }

    public FontView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        screenWidth = DeviceUtils.getScreenWidth(context);

        fontViewHeight = getResources().getDimensionPixelOffset(R.dimen.durec_caption_scroll_view_height);

        imageTopMargin = getResources().getDimensionPixelOffset(R.dimen.durec_caption_typeface_margin_top);
        imageLeftMargin = getResources().getDimensionPixelOffset(R.dimen.durec_caption_typeface_margin_left);

        paddingTop = getResources().getDimensionPixelOffset(R.dimen.durec_caption_fontview_padding_top);
        paddingLeft = getResources().getDimensionPixelOffset(R.dimen.durec_caption_fontview_padding_left);

        // Fits three columns across the screen: subtract padding on both sides and margins on both
        // sides of three cells, then divide by 3. Width 1080, paddingLeft 20 and imageLeftMargin
        // 10 give (1080 - 40 - 60) / 3 = 326. itemHeight does the same for three rows inside
        // fontViewHeight.
        itemWidth = (screenWidth - paddingLeft * 2 - imageLeftMargin * 3 * 2) / 3;
        itemHeight = (fontViewHeight - paddingTop * 2 - imageTopMargin * 3 * 2) / 3;

        Logger.d("fontview","mScreenWidth="+screenWidth+"mFontViewHeight="+fontViewHeight);
        Logger.d("fontview","mImageTopMargin="+imageTopMargin+"mImageLeftMargin="+imageLeftMargin);
        Logger.d("fontview","mFontViewTopPadding="+paddingTop+"mFontViewLeftPadding="+paddingLeft);
        Logger.d("fontview","mFontItemWidth="+itemWidth+"mFontItemHeight="+itemHeight);

        // Must be set before buildLayout, which creates the table and rows from this field.
        this.context = context;
        buildLayout();
        selectedColor = getResources().getColor(R.color.dugif_colorPrimary_normal);
        normalColor = getResources().getColor(R.color.durec_caption_typeface_normal_color);
        fontStore = FontStore.getInstance();
        // The font list is read once here and not refreshed later in this class.
        FontDownloadManager.getInstance().preload();
        fontInfos = FontDownloadManager.getInstance().getFonts();
        if (null == fontInfos) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            populate(fontInfos);
        }
    }

    /**
     * Linear search by name; returns null when the list is null or no entry matches.
     */
    private Typeface findTypeface(String name) {
        if (fontInfos != null) {
            for (FontDownloadManager.FontData data : fontInfos) {
                if (data.name.equals(name)) return data.typeface;
            }
        }
        return null;
    }

    /**
     * 从指定的Row中查找TextView
     *
     * @param row 待查找的行
     * @param tag 待查找的TAG
     * @return TAG匹配的TextView，没有找到则返回null
     */
    private TextView findTextView(TableRow row, String tag) {
        // Returns the first child in order whose tag equals the given one; tag must be non-null,
        // which findViewByTag ensures by checking for empty first.
        if (row != null) {
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView text = (TextView) row.getChildAt(i);
                if (tag.equals(text.getTag())) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized with populate on this instance, so rows are not cleared while a cell is being
     * added.
     */
    private synchronized void addFontView(int idx, FontDownloadManager.FontData fontData) {
        String name = fontData.name;
        float textSize = fontData.fontSize;
        try {
            Typeface typeface = findTypeface(name);
            Logger.d("fontview","name= "+name+" textSize="+textSize);
            AutoFitTextView tv = new AutoFitTextView(context);
            TableRow.LayoutParams params = new TableRow.LayoutParams(itemWidth, itemHeight);
            // TextView 距离上下左右的间距
            params.setMargins(imageLeftMargin, imageTopMargin, imageLeftMargin, imageTopMargin);
            tv.setLayoutParams(params);
            tv.setSingleLine();
            tv.setIncludeFontPadding(false);
            tv.setText(getResources().getString(R.string.durec_caption_typeface_prompt));
            tv.setTypeface(typeface);
            // fontSize is treated as dp and converted to pixels.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dpToPx(textSize));
            tv.setGravity(Gravity.CENTER);
            tv.setTag(name);
            tv.setOnClickListener(this);
            // The first font starts highlighted; any rebuild through populate resets the highlight
            // to it.
            if (idx == 0) {
                selectedView = tv;
                tv.setTextColor(selectedColor);
            } else {
                tv.setTextColor(normalColor);
            }
            // Round-robin placement: fonts 0, 3, 6 go to the first row, so 7 fonts split 3, 2, 2.
            switch (idx % 3) {
                case 0:
                    firstRow.addView(tv);
                    break;
                case 1:
                    secondRow.addView(tv);
                    break;
                case 2:
                    thirdRow.addView(tv);
                    break;
            }
        } catch (Exception e) {
            // A failure for one font is logged and skipped, and the loop in populate goes on with
            // the rest.
            Logger.e("fontview", e);
        }
    }

    /**
     * Switches only when a cell is already selected and v is a different one; clicking the
     * highlighted cell changes nothing. v must be a TextView.
     */
    private void selectView(View v) {
        if (selectedView != null && selectedView != v) {
            selectedView.setTextColor(normalColor);
            ((TextView) v).setTextColor(selectedColor);
            selectedView = (TextView) v;
        }
    }

    /**
     * Clears all three rows before adding, so calling this again rebuilds the grid instead of
     * adding duplicates.
     */
    private synchronized void populate(List<FontDownloadManager.FontData> infos) {
        firstRow.removeAllViews();
        secondRow.removeAllViews();
        thirdRow.removeAllViews();

        if (infos != null) {
            for (int i = 0; i < infos.size(); ++i) {
                addFontView(i, infos.get(i));
            }
        }
    }

    /**
     * Searches rows one by one; an empty or unmatched tag returns the current selection, so
     * setSelectedTypeface then keeps the existing highlight.
     */
    private TextView findViewByTag(String tag) {
        TextView view = null;
        // 如果tag为空，则返回当前选中的View
        if (TextUtils.isEmpty(tag)) {
            view = selectedView;
        } else {
            // 查找第一行中的View
            view = findTextView(firstRow, tag);
            if (view == null) {
                // 查找第二行中的View
                view = findTextView(secondRow, tag);
                if (view == null) {
                    // 查找第三行中的View
                    view = findTextView(thirdRow, tag);
                    // 未匹配到则返回当前选中的View
                    if (view == null) {
                        view = selectedView;
                    }
                }
            }
        }
        return view;
    }

    private void resetSelection(){
    }

    public void buildLayout() {
        container = new TableLayout(context);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);

        firstRow = new TableRow(context);
        secondRow = new TableRow(context);
        thirdRow = new TableRow(context);

        container.addView(firstRow);
        container.addView(secondRow);
        container.addView(thirdRow);

        // A HorizontalScrollView accepts one child, so any existing child is removed before the
        // table is added.
        if (getChildCount() > 0) {
            removeAllViews();
        }
        addView(container);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a click does nothing, not even change the highlight.
        if (null != listener) {
            selectView(v);
            String name = (String) v.getTag();
            TypefaceInfo fontInfoObtained = new TypefaceInfo();
            fontInfoObtained.typeface = findTypeface(name);
            // url carries the font name, which is the same tag setSelectedTypeface later uses to
            // find the cell.
            fontInfoObtained.url = name;
            Logger.d("fontview", "typeface= 16842902name= " + name);
            resetSelection();
            listener.onFontPicked(fontInfoObtained);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnFontPickerClickListener(FontPickListener listener) {
        this.listener = listener;
    }

    public void setSelectedTypeface(String typefaceName) {
        selectView(findViewByTag(typefaceName));
    }

    public interface FontPickListener {
        void onFontPicked(TypefaceInfo fontInfo);
    }
}
