/*
 * Video entry for the picker that adds a title, duration, width and height to MediaItem. It is
 * built either from a base item plus column values or from a Parcel. The Parcel constructor reads
 * the fields in the order writeToParcel writes them, after the superclass's share, so an added
 * field must go at the same spot in both.
 */
package com.duapps.gifmaker.mediapicker.loader;

import android.os.Parcel;
import android.os.Parcelable;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.mediapicker.MediaItem;

/**
 * A video item with title, duration and size.
 */
public class VideoItem extends MediaItem {
    /**
     * Lets Android rebuild VideoItem objects and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel source) {
            return new VideoItem(source);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
    private String title;
    private long duration;
    private int width;
    private int height;

    protected VideoItem(Parcel in) {
        super(in);
        title = in.readString();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * Copies each base field from item, then stores the title with its .mp4 part cut off.
     */
    public VideoItem(MediaItem item, String title, long duration,
                     int width, int height) {
        setId(item.getId());
        setPath(item.getPath());
        setDateModified(item.getDateModified());
        setPosition(item.getPosition());
        setType(item.getType());
        setSize(item.getSize());
        setWidth(width);
        setHeight(height);
        setTitle(stripExtension(title));
        setDuration(duration);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Cuts at the first ".mp4", so "trip.mp4" becomes "trip" and "a.mp4.bak" becomes "a". The
     * match is case-sensitive, so "TRIP.MP4" stays as it is, and a null title is logged and
     * returned as null.
     */
    private String stripExtension(String title) {
        try {
            int index = title.indexOf(".mp4");
            if (index != -1) {
                return title.substring(0, index);
            }
        } catch (StringIndexOutOfBoundsException | NullPointerException e) {
            Logger.logException("VideoInfo", e);
        }
        return title;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
