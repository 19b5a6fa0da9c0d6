package com.duapps.gifmaker.mediapicker.adapter;

/**
 * Marks a grid cell holder that ViewHolderFactory builds for the picker grid.
 */
public interface SelectablePicker {
}
