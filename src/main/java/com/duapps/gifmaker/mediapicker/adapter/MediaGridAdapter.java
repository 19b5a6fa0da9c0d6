/*
 * Grid adapter for the picker that shows the items of the folder at currentIndex, with an optional
 * camera cell at adapter position 0. Each item's MediaType code serves as its view type, with -1
 * kept for the camera cell. ViewHolderFactory builds the holders from that type plus the flags and
 * listeners set here. Positions passed to the holders are folder positions, shifted down by one
 * when the camera cell is shown, and setFolders is the only setter that notifies the RecyclerView.
 */
package com.duapps.gifmaker.mediapicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.gifmaker.mediapicker.MediaGroup;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.viewholder.PickerViewHolder;
import com.duapps.gifmaker.mediapicker.viewholder.ViewHolderFactory;

import java.util.List;

public class MediaGridAdapter extends AbstractMediaAdapter<RecyclerView.ViewHolder> {

    private boolean showCameraHeader = false;
    private ItemClickListener itemClickListener;
    private ItemCheckListener itemCheckListener;
    private DirectoryListener directoryListener;
    private boolean showCheckbox;
    private boolean previewEnabled;

    @Override
    public int getItemCount() {
        if (folders == null || folders.size() <= 0) {
            return 0;
        }
        // An out-of-range index is reset here, for example after setFolders supplies fewer
        // folders, so the lookups below and in getItemViewType stay in bounds.
        if (currentIndex >= folders.size()) {
            currentIndex = 0;
        }
        MediaGroup<MediaItem> currentDirectory = folders.get(currentIndex);
        int count = currentDirectory.getItems().size();
        // With the camera cell shown, a folder of 12 items gives a count of 13.
        return showCameraHeader ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        if (showCameraHeader && position == 0) {
            return -1;
        } else {
            // With the camera cell shown, adapter position 5 maps to item 4 of the folder.
            int pos = showCameraHeader ? position - 1 : position;
            MediaItem.MediaType mediaType = folders.get(currentIndex).getItems().get(pos)
                .getType();
            return mediaType.code;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The factory gets -1 for the camera cell and a MediaType code otherwise; the cast
        // requires every holder it returns, the camera one included, to be a PickerViewHolder.
        return (PickerViewHolder) ViewHolderFactory.createViewHolder(this, parent, viewType, showCheckbox,
            previewEnabled, itemClickListener, directoryListener, itemCheckListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The camera cell has no MediaItem to bind.
        if (getItemViewType(position) == -1) {
            return;
        }
        int pos = showCameraHeader ? position - 1 : position;
        MediaItem item = folders.get(currentIndex).getItems().get(pos);
        PickerViewHolder pickerHolder = (PickerViewHolder) holder;
        // The holder receives the folder index, not the adapter position.
        pickerHolder.bind(item, pos);
    }

    public void setDirectoryListener(DirectoryListener directoryListener) {
        this.directoryListener = directoryListener;
    }

    public void setItemCheckListener(ItemCheckListener itemCheckListener) {
        this.itemCheckListener = itemCheckListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setFolders(List<MediaGroup<MediaItem>> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    public void setShowCameraHeader(boolean showCameraHeader) {
        this.showCameraHeader = showCameraHeader;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position, List<String> list);
    }

    public interface DirectoryListener {

        /**
         * 选中目录
         */
        boolean onDirectoryChecked(String path, boolean checked, List<MediaItem> items);

        /**
         * 取消选中
         */
        void onDirectoryUnchecked(String path, boolean checked, List<MediaItem> items);
    }

    public interface ItemCheckListener {
        boolean onItemCheck(int position, MediaItem clickItem);
    }
}
