package com.duapps.gifmaker.mediapicker.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;

import java.io.File;

/**
 * Grid cell for an image or GIF: a thumbnail and a select control that shows the item's place in
 * the selection. A click on the control selects, a click on the thumbnail previews (see
 * PickerViewHolder.onClick).
 */
public class PhotoViewHolder extends PickerViewHolder {
    protected ImageView thumbnail;
    protected TextView check;

    public PhotoViewHolder(View itemView, MediaGridAdapter adapter, boolean selectMode, boolean previewMode,
                           MediaGridAdapter.ItemClickListener previewListener,
                           MediaGridAdapter.DirectoryListener itemValidator,
                           MediaGridAdapter.ItemCheckListener selectListener) {
        super(itemView, adapter, selectMode, previewMode, previewListener, itemValidator, selectListener);
        thumbnail = (ImageView) itemView.findViewById(R.id.picker_thumbnail);
        check = (TextView) itemView.findViewById(R.id.picker_check);
        check.setOnClickListener(this);
    }

    @Override
    public void bind(MediaItem item, int position) {
        super.bind(item, position);
        Glide.with(itemView.getContext())
                .load(new File(item.getPath()))
                .centerCrop()
                .placeholder(R.drawable.__picker_ic_photo_black_48dp)
                .into(thumbnail);
        // The badge shows the 1-based place in the selection, or nothing when not selected.
        int order = adapter.indexOfSelected(item);
        check.setSelected(order >= 0);
        check.setText(order >= 0 ? String.valueOf(order + 1) : "");
    }
}
