/*
 * Keeps the on-screen text decorations for video captions in a DecorationManager, each keyed by
 * its caption start time stored as its timestamp, and pairs them with a CaptionColorPicker.
 * Touching an item's close handle removes it and reports onItemClosed. Touching its color handle
 * records the item as selectedItem and opens the palette, whose color or font picks are applied to
 * that item before the grid refreshes. Touching the item itself reports onItemFocused.
 * restoreCaption and fillCaptionState convert between on-screen pixels and SubtitleItem values
 * that are stored as fractions of the grid width and height.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.font.FontDownloadManager;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.font.TypefaceInfo;
import com.duapps.screen.recorder.main.videos.edit.activities.decoration.DecorationManager;
import com.duapps.screen.recorder.main.videos.edit.activities.decoration.TextDecoration;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;

public class CaptionWall {
    private DecorationManager<TextDecoration> itemGrid;
    private CaptionColorPicker colorPalette;
    /**
     * The item the palette edits. It is set only when a color handle is touched, and the palette
     * callbacks do nothing while it is null.
     */
    private TextDecoration selectedItem;
    private TextListener textListener;
    private ItemListener itemListener;

    public CaptionWall(Context context, ItemListener listener) {
        itemGrid = createItemGrid(context);
        colorPalette = new CaptionColorPicker(context);
        colorPalette.setListener(new CaptionColorPicker.ColorPickListener() {
            @Override
            public void onColorPicked(int color) {
                if (selectedItem != null) {
                    selectedItem.setTextColor(color);
                    // Refreshing redraws the grid, so the new color shows at once.
                    itemGrid.refresh();
                }
            }

            @Override
            public void onFontPicked(TypefaceInfo font) {
                if (selectedItem != null) {
                    Logger.log("CaptionWall", "font changed");
                    UsageReporter.reportSubtitleFont();
                    selectedItem.setFont(font);
                    itemGrid.refresh();
                }
            }
        });
        itemListener = listener;
    }

    private DecorationManager<TextDecoration> createItemGrid(Context context) {
        DecorationManager<TextDecoration> grid = new DecorationManager<>(context);
        grid.setListener(new DecorationManager.DecorationListener<TextDecoration>() {
            @Override
            public void onHandleTouched(TextDecoration item, DecorationManager.HandleType target) {
                if (item == null) {
                    Logger.d("CaptionWall", "the item is null");
                } else {
                    Logger.log("CaptionWall", "clicked " + item.getTimestamp() + " target = " + target);
                    switch (target) {
                        case CLOSE_HANDLE:
                            // Removes the item from the grid first, then reports its timestamp so
                            // the owner can drop the caption with that start time.
                            itemGrid.removeItem(item);
                            if (itemListener != null) {
                                itemListener.onItemClosed(item.getTimestamp());
                            }
                            break;
                        case COLOR_HANDLE:
                            selectedItem = item;
                            // addCaption leaves the font unset when no first font is available,
                            // so an item may have none.
                            colorPalette.show(item.getTextColor(),
                                    item.getFont() != null ? item.getFont().url : null);
                            break;
                        case FOCUSED_ITEM:
                            if (itemListener != null) {
                                itemListener.onItemFocused(item.getTimestamp());
                            }
                            break;
                    }
                }
            }

            @Override
            public void onSelectionChanged(TextDecoration oldItem, TextDecoration newItem) {
            }
        });
        return grid;
    }

    public View getView() {
        return itemGrid.getView();
    }

    public void attachTo(ViewGroup parent) {
        colorPalette.attachTo(parent);
    }

    public void setTextListener(TextListener listener) {
        this.textListener = listener;
    }

    public void setEditable(boolean editable) {
        itemGrid.setEnabled(editable);
    }

    public void removeCaption(long startTime) {
        // Removes the item whose timestamp equals startTime.
        itemGrid.removeById(startTime);
    }

    public void addCaption(long startTime, String caption) {
        // With an item already selected, the new caption is built with the copy constructor and
        // keeps that item's position and style. Otherwise it starts at the grid centre in white,
        // with the first downloaded font if one exists.
        TextDecoration selected = itemGrid.getSelected();
        // This local shadows the field, so adding a caption does not change which item the palette
        // edits.
        TextDecoration selectedItem;
        if (selected == null) { // Init selectedItem properties
            // The centre uses integer halves, so a 720 x 1280 grid gives (360, 640).
            selectedItem = new TextDecoration(itemGrid.getViewWidth() / 2, itemGrid.getViewHeight() / 2);
            selectedItem.setTimestamp(startTime);
            selectedItem.setText(caption);
            selectedItem.setTextColor(Color.WHITE);
            FontDownloadManager.FontData data = FontDownloadManager.getInstance().getFirstFont();
            if (data != null) {
                TypefaceInfo font = new TypefaceInfo();
                font.url = data.name;
                font.typeface = data.typeface;
                selectedItem.setFont(font);
            }
        } else { // Reset selectedItem properties
            selectedItem = new TextDecoration(selected);
            selectedItem.setTimestamp(startTime);
            selectedItem.setText(caption);
            // The copied item may have been hidden by unfocusItem, so visibility is forced on.
            selectedItem.setVisible(true);
        }
        // The new item becomes the selection, so the next addCaption copies it in turn.
        itemGrid.addItem(selectedItem);
        itemGrid.setSelected(selectedItem);

        // Notify
        if (textListener != null) {
            // The start time is reported as the id, matching the timestamp that removeCaption,
            // selectItem and findById use.
            textListener.onTextChanged(startTime, caption);
        }
    }

    public void restoreCaption(long trimmedStartTime, VideoEditPlayerInfo.SubtitleItem subtitleItem) {
        if (subtitleItem != null) {
            // SubtitleItem keeps its centre as fractions of the grid size, so centerX 0.25 on a
            // 720-wide grid places the item at 180 pixels.
            TextDecoration item = new TextDecoration(
                    (int) (subtitleItem.centerX * itemGrid.getViewWidth()),
                    (int) (subtitleItem.centerY * itemGrid.getViewHeight()));
            // The stored id becomes the timestamp, so the item is found again by the same start
            // time.
            item.setTimestamp(subtitleItem.id);
            item.setText(subtitleItem.text);
            item.setTextColor(subtitleItem.textColor);
            item.setFont(subtitleItem.font);
            // Text size scales by width only, so 0.05 on a 720-wide grid gives 36 pixels.
            item.setTextSize(subtitleItem.textSize * itemGrid.getViewWidth(), false);
            // The centre is set again as floats, because the constructor took values truncated to
            // int.
            item.setCenterX(subtitleItem.centerX * itemGrid.getViewWidth());
            item.setCenterY(subtitleItem.centerY * itemGrid.getViewHeight());
            item.setRotation(subtitleItem.rotate);

            itemGrid.addItem(item);
            itemGrid.setSelected(item);
        }
    }

    public void hideColorPalette() {
        colorPalette.hide();
    }

    public void selectItem(long startTime) {
        // Makes the item visible before selecting it, which undoes unfocusItem for that start
        // time.
        itemGrid.setItemVisible(startTime, true);
        itemGrid.selectById(startTime);
    }

    public void updateCaptionText(long selectedTime, String text) {
        TextDecoration item = itemGrid.findById(selectedTime);
        if (item != null) {
            item.setText(text);
            itemGrid.centerItem(item);
            itemGrid.refresh();
        }
    }

    public void fillCaptionState(long selectedTime, VideoEditPlayerInfo.SubtitleItem subtitleItem) {
        if (subtitleItem != null) {
            TextDecoration item = itemGrid.findById(selectedTime);
            // When no item has that start time, nothing is written and subtitleItem stays as it
            // was.
            if (item != null) {
                subtitleItem.id = selectedTime;
                // The inverse of restoreCaption: pixels are divided by the current grid size. A
                // centre at 180 on a 720-wide grid stores 0.25, and text size 36 stores 0.05, so a
                // later restore on a grid of another size keeps the same relative placement.
                subtitleItem.centerX = item.getCenterX() / itemGrid.getViewWidth();
                subtitleItem.centerY = item.getCenterY() / itemGrid.getViewHeight();
                subtitleItem.rotate = item.getRotation();
                subtitleItem.text = item.getText();
                subtitleItem.textSize = item.getTextSize() / itemGrid.getViewWidth();
                subtitleItem.textColor = item.getTextColor();
                subtitleItem.font = item.getFont();
            }
        }
    }

    public void hide() {
        // Only hides the grid. show shows it again with the same items.
        itemGrid.hide();
    }

    public void unfocusItem(long startTime) {
        // Only hides the item with that timestamp; it stays in the grid, and selectItem shows it
        // again.
        itemGrid.setItemVisible(startTime, false);
    }

    public void show() {
        itemGrid.show();
    }

    public String getCaptionText(long selectedTime) {
        TextDecoration item = itemGrid.findById(selectedTime);
        // Returns null when no item has that start time.
        return (item != null) ? item.getText() : null;
    }

    public interface TextListener {
        void onTextChanged(long id, String text);
    }

    public interface ItemListener {
        void onItemFocused(long id);

        void onItemClosed(long id);
    }
}
