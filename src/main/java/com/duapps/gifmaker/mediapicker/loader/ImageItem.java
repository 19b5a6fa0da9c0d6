package com.duapps.gifmaker.mediapicker.loader;

import android.os.Parcel;
import android.os.Parcelable;

import com.duapps.gifmaker.mediapicker.MediaItem;

/**
 * An image item with its width and height, as read from MediaStore.
 */
public class ImageItem extends MediaItem {
    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
    private int width;
    private int height;

    /**
     * Reads the fields in the same order writeToParcel writes them (width, height after the
     * parent's fields).
     */
    protected ImageItem(Parcel in) {
        super(in);
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * Copies the base item's fields and adds the dimensions.
     */
    public ImageItem(MediaItem item, int width, int height) {
        setId(item.getId());
        setPath(item.getPath());
        setDateModified(item.getDateModified());
        setPosition(item.getPosition());
        setType(item.getType());
        setSize(item.getSize());
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
