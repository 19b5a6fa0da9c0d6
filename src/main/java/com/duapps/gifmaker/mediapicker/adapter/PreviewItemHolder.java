/*
 * Wraps a preview page's root view; the pager adds and removes that view and calls onSelected or
 * onDeselected as the page gains or loses focus.
 */
package com.duapps.gifmaker.mediapicker.adapter;

import android.view.View;

public abstract class PreviewItemHolder {
    private final View view;

    public PreviewItemHolder(View view) {
        this.view = view;
    }

    /**
     * 当前页额外显示的相关操作
     */
    abstract void onSelected();

    /**
     * 当前页褪到后台的一些操作
     */
    abstract void onDeselected();

    View getView() {
        return view;
    }
}
