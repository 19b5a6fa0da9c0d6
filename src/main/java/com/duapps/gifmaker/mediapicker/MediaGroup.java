/*
 * Holds one group of media items with its id, name, path, type and size, and acts as a Positioned
 * element whose position is its type value. Equality and hashing use only id and path, never the
 * items.
 */
package com.duapps.gifmaker.mediapicker;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaGroup<T extends MediaItem> implements Positioned {
    private String id;
    private String name;
    private String path;
    /**
     * getItems returns this same list, so a caller that changes it changes the group's contents.
     */
    protected List<T> items = new ArrayList();
    private int type;
    private long size;

    public String getName() {
        return this.name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void addItem(T media) {
        this.items.add(media);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<T> getItems() {
        return this.items;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int getPosition() {
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaGroup)) {
            return false;
        }
        MediaGroup<?> that = (MediaGroup) obj;
        boolean selfValid = !TextUtils.isEmpty(this.id);
        boolean thatValid = !TextUtils.isEmpty(that.id);
        // Two distinct instances are equal only when both ids are non-empty and match and the
        // paths match. Two null paths count as matching. A group with an empty id equals only
        // itself.
        if (!(selfValid && thatValid && TextUtils.equals(this.id, that.id))) {
            return false;
        }
        if (TextUtils.equals(this.path, that.path)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal groups share both id and path, so mixing both here stays consistent with equals.
        // For example, id "a" with an empty path hashes to 97.
        int result;
        if (TextUtils.isEmpty(this.id)) {
            result = TextUtils.isEmpty(this.path) ? 0 : this.path.hashCode();
        } else {
            result = this.id.hashCode();
            if (!TextUtils.isEmpty(this.path)) {
                result = (result * 31) + this.path.hashCode();
            }
        }
        return result;
    }
}
