package com.duapps.screen.recorder.main.videos.edit.timepicker.adapter;

import android.content.Context;

import java.util.Locale;

/**
 * Items of a wheel: the whole numbers from a minimum to a maximum, each written with a format
 * (such as "%02d") and an optional label after it.
 */
public class NumericWheelAdapter {

    private final Context context;
    private final int minValue;
    private final int maxValue;
    private final String format;
    private final String label;
    private int itemWidth;
    private int itemHeight;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, String label) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.label = label;
    }

    /** Number of items: one per value from the minimum to the maximum. */
    public int getItemsCount() {
        return Math.max(0, maxValue - minValue + 1);
    }

    /** Text of the item at the index, or null outside the items. */
    public String getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        String text = format != null ? String.format(Locale.ENGLISH, format, value) : Integer.toString(value);
        return label != null ? text + label : text;
    }

    public Context getContext() {
        return context;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public int getItemHeight() {
        return itemHeight;
    }
}
