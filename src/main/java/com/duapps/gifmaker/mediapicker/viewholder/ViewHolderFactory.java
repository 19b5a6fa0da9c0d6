package com.duapps.gifmaker.mediapicker.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.adapter.SelectablePicker;

public class ViewHolderFactory {
    /**
     * Builds a video or photo holder from viewType, which must equal VIDEO.code or IMAGE.code; any
     * other value throws IllegalArgumentException.
     */
    public static SelectablePicker createViewHolder(MediaGridAdapter adapter, ViewGroup parent,
                                                              int viewType, boolean selectMode, boolean previewMode,
                                                              MediaGridAdapter.ItemClickListener previewListener,
                                                              MediaGridAdapter.DirectoryListener itemValidator,
                                                              MediaGridAdapter.ItemCheckListener selectListener) {
        PickerViewHolder viewHolder;
        //noinspection ConstantConditions
        if (viewType == MediaItem.MediaType.VIDEO.code) {
            // Inflating with a null root means the layout_ attributes on each item layout's root
            // view are not applied.
            viewHolder = new VideoViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_video_item, null),
                    adapter, selectMode, previewMode, previewListener, itemValidator, selectListener);
        } else //noinspection ConstantConditions
            if (viewType == MediaItem.MediaType.IMAGE.code) {
                viewHolder = new PhotoViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.__picker_item_photo, null),
                        adapter, selectMode, previewMode, previewListener, itemValidator, selectListener);
            } else {
                throw new IllegalArgumentException("viewType is invalid!");
            }
        return viewHolder;
    }
}
