package com.duapps.gifmaker.mediapicker.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.adapter.MediaGridAdapter;
import com.duapps.gifmaker.mediapicker.adapter.SelectablePicker;

/**
 * Grid cell whose click either previews, checks or toggles the item, depending on the modes fixed
 * at construction. A click on the cell's own select control (set up by the subclasses) always
 * checks or toggles. bind must run before any click, because every click path reads item and
 * position.
 */
public class PickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SelectablePicker {
    protected int position;
    protected MediaItem item;
    protected MediaGridAdapter adapter;
    protected boolean selectMode;
    protected boolean previewMode;
    protected MediaGridAdapter.ItemClickListener previewListener;
    protected MediaGridAdapter.DirectoryListener itemValidator;
    protected MediaGridAdapter.ItemCheckListener selectListener;

    public PickerViewHolder(View itemView, MediaGridAdapter adapter, boolean selectMode, boolean previewMode,
                            MediaGridAdapter.ItemClickListener previewListener,
                            MediaGridAdapter.DirectoryListener itemValidator,
                            MediaGridAdapter.ItemCheckListener selectListener) {
        super(itemView);
        this.adapter = adapter;
        this.selectMode = selectMode;
        this.previewMode = previewMode;
        this.previewListener = previewListener;
        this.itemValidator = itemValidator;
        this.selectListener = selectListener;
        itemView.setOnClickListener(this);
    }

    public void bind(MediaItem item, int position) {
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // On the cell itself, preview mode wins over select mode when both flags are set.
            if (previewMode && v == itemView) {
                if (previewListener != null) {
                    previewListener.onItemClick(v, position, adapter.getCurrentPaths());
                }
            } else if (selectMode) {
                if (selectListener != null) {
                    selectListener.onItemCheck(position, item);
                }
            } else {
                // With no validator, clicks in this mode change nothing. The toggle happens only
                // when the validator returns true; the adapter is then told to redraw and the
                // validator gets the new selection.
                if (itemValidator != null
                        && itemValidator.onDirectoryChecked(item.getPath(), adapter.isSelected(item),
                        adapter.getSelectedItems())) {
                    adapter.toggleSelected(item);
                    adapter.notifyDataSetChanged();
                    itemValidator.onDirectoryUnchecked(item.getPath(), adapter.isSelected(item),
                            adapter.getSelectedItems());
                }
            }
        }
    }
}
