/*
 * Base RecyclerView adapter that owns a list of media folders and a selection list shared with its
 * subclasses. currentIndex picks which folder is shown. findMediaByPath searches only the first
 * folder, and restoreSelection uses it to rebuild the selection from paths given earlier through
 * setSelectedPaths. Selection membership is tested with MediaItem.equals, which compares ids.
 */
package com.duapps.gifmaker.mediapicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.duapps.gifmaker.mediapicker.MediaGroup;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.briromex.base.log.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMediaAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = AbstractMediaAdapter.class.getSimpleName();
    protected List<MediaItem> selectedItems;
    protected List<MediaGroup<MediaItem>> folders;
    public int currentIndex = 0;
    private SelectedCountListener selectionListener;
    private List<String> selectedPaths;

    public AbstractMediaAdapter() {
        folders = new ArrayList<>();
        selectedItems = new ArrayList<>();
    }

    public interface SelectedCountListener {
        void onCountChanged(int newCount);
    }

    public MediaItem findMediaByPath(String path) {
        if (folders.size() > 0) {
            // Only the first folder is searched, so a path found only in other folders gives null.
            List<MediaItem> mediaItems = folders.get(0).getItems();
            for (MediaItem item : mediaItems) {
                if (TextUtils.equals(path, item.getPath())) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean isSelected(MediaItem item) {
        return getSelectedItems().contains(item);
    }

    public int indexOfSelected(MediaItem item) {
        return getSelectedItems().indexOf(item);
    }

    public void setSelectedPaths(List<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    /**
     * Items are added to or removed from the end by equals, so selectedItems keeps selection order
     * and indexOfSelected reports an item's place in that order.
     */
    public void toggleSelected(MediaItem item) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }
        if (selectionListener != null) {
            selectionListener.onCountChanged(selectedItems.size());
        }
    }

    public void clearSelection() {
        selectedItems.clear();
        if (selectionListener != null) {
            selectionListener.onCountChanged(selectedItems.size());
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public List<MediaItem> getCurrentMediaList() {
        // This throws when folders is empty or currentIndex is out of range;
        // MediaGridAdapter.getItemCount resets an out-of-range index to 0 before it binds rows.
        return folders.get(currentIndex).getItems();
    }

    public List<String> getCurrentPaths() {
        List<String> paths = new ArrayList<>(getCurrentMediaList().size());
        for (MediaItem mediaItem : getCurrentMediaList()) {
            paths.add(mediaItem.getPath());
        }
        return paths;
    }

    public List<MediaItem> getSelectedItems() {
        return selectedItems;
    }

    public void restoreSelection() {
        if (selectedPaths == null) {
            Logger.log(TAG, "no selected path");
            return;
        }
        if (folders == null || folders.size() <= 0) {
            Logger.log(TAG, "no media");
            return;
        }
        // The selection is cleared first, then each path that still resolves is toggled on in list
        // order. Paths with no match are skipped, and a path listed twice toggles its item off
        // again.
        clearSelection();
        for (String path : selectedPaths) {
            MediaItem item = findMediaByPath(path);
            if (item != null) {
                toggleSelected(item);
            }
        }
        // Every row is redrawn because any item's selected state may have changed.
        notifyDataSetChanged();
    }
}
