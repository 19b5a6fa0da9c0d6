/*
 * Keeps the current list of picked paths and passes three kinds of events to listeners in
 * registration order: selection changes, path changes and new item groups. Only the selection is
 * stored; paths and items are passed on without being kept.
 */
package com.duapps.gifmaker.mediapicker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MediaSelectionHolder {
    private List<ItemsListener> itemsListeners = new LinkedList();
    private List<SelectionListener> selectionListeners = new LinkedList();
    private ArrayList<String> selectedPaths;
    private LinkedList<PathListener> pathListeners = new LinkedList();

    public interface ItemsListener {
        void onEmpty();

        void onItemsChanged(List<MediaGroup<MediaItem>> list);
    }

    public interface PathListener {
        void onPathChanged(String str);
    }

    public interface SelectionListener {
        void onSelectionChanged(ArrayList<String> arrayList);
    }

    public ArrayList<String> getSelectedPaths() {
        // The empty list returned here is not stored, so adding to it does not change the
        // selection.
        if (this.selectedPaths == null) {
            return new ArrayList();
        }
        return this.selectedPaths;
    }

    public void addPathListener(PathListener listener) {
        this.pathListeners.add(listener);
    }

    public void addItemsListener(ItemsListener listener) {
        this.itemsListeners.add(listener);
    }

    public void addSelectionListener(SelectionListener listener) {
        this.selectionListeners.add(listener);
    }

    public void dispatchPath(String path) {
        for (PathListener pathListener : this.pathListeners) {
            pathListener.onPathChanged(path);
        }
    }

    public void setSelectedPaths(ArrayList<String> paths) {
        // The list is stored by reference, so later changes made through it show up in
        // getSelectedPaths.
        this.selectedPaths = paths;
        for (SelectionListener selectionListener : this.selectionListeners) {
            selectionListener.onSelectionChanged(paths);
        }
    }

    public void dispatchItems(List<MediaGroup<MediaItem>> items) {
        for (ItemsListener itemsListener : this.itemsListeners) {
            itemsListener.onItemsChanged(items);
            // Each listener gets onItemsChanged and then, for an empty list, onEmpty before the
            // next listener is called.
            if (items.size() == 0) {
                itemsListener.onEmpty();
            }
        }
    }
}
