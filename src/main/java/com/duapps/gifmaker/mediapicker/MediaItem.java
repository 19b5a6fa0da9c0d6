/*
 * Holds one media entry (id, path, list position, modification time, size and kind) and carries it
 * between Android components through a Parcel. Equality and hash code depend on the id alone, so
 * two entries with the same id but different paths count as one item in lists and sets. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.duapps.gifmaker.mediapicker;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable, Positioned {

    private int id;
    private String path;
    private MediaType type;
    private int position ;
    private long dateModified;
    private long size;

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * size is not set here and stays 0 until setSize is called.
     */
    public MediaItem(int id, String path, int position, long dateModified, MediaType type) {
        this.id = id;
        this.path = path;
        this.position = position;
        this.dateModified = dateModified;
        this.type = type;
    }

    public MediaItem() {
    }

    /**
     * Fields are read in the order writeToParcel writes them: id, path, position, dateModified,
     * size, type. Change both together.
     */
    protected MediaItem(Parcel in) {
        id = in.readInt();
        path = in.readString();
        position = in.readInt();
        dateModified = in.readLong();
        size = in.readLong();
        int typeOrdinal = in.readInt();
        // -1 stands for a null type, as writeToParcel writes it; any other value indexes
        // MediaType.values(), so reordering the enum constants changes what a written ordinal
        // reads back as.
        type = typeOrdinal == -1 ? null : MediaType.values()[typeOrdinal];
    }

    public MediaType getType() {
        return type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeInt(position);
        dest.writeLong(dateModified);
        dest.writeLong(size);
        // The ordinal is written, not the code field, and -1 marks a null type.
        dest.writeInt(type == null ? -1 : type.ordinal());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;
        MediaItem mediaItem = (MediaItem) o;
        // Only id is compared, so path, type and size play no part; the contains, indexOf and
        // remove calls in AbstractMediaAdapter depend on this.
        if (id != mediaItem.id) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public enum MediaType {
        IMAGE(0), VIDEO(1), AUDIO(2), INVALID(3);
        /**
         * MediaGridAdapter returns code as the RecyclerView view type, and -1 is kept out of these
         * values for its camera cell.
         */
        public int code;

        MediaType(int code) {
            this.code = code;
        }
    }
}
