package com.duapps.gifmaker.mediapicker.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.adapter.SelectablePicker;

public class ViewHolderFactory {
    /**
     * Builds a video or photo holder from viewType (VIDEO.code or IMAGE.code), or the camera cell's
     * holder for -1; any other value throws IllegalArgumentException.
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
            } else if (viewType == -1) {
                // The camera cell in front of the grid: nothing is bound to it and its clicks do
                // nothing, so it gets a plain view with no listeners.
                viewHolder = new PickerViewHolder(new View(parent.getContext()), adapter, false, false,
                        null, null, null);
            } else {
                throw new IllegalArgumentException("viewType is invalid!");
            }
        return viewHolder;
    }
}
