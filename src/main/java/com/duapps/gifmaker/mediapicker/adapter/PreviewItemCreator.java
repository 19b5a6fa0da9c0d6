/*
 * Builds one preview page holder for a file path; firstLoad marks the first page the pager
 * creates.
 */
package com.duapps.gifmaker.mediapicker.adapter;

import android.view.View;
import android.view.ViewGroup;

public interface PreviewItemCreator {
    PreviewItemHolder createHolder(ViewGroup parent, String path, View.OnClickListener clickListener,
        boolean firstLoad);
}
