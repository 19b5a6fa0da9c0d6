/*
 * Holds the metadata of one recorded video and implements Parcelable so that instances can be
 * passed between Android components. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order. CREATOR is the entry point Android uses to rebuild instances. Only the
 * path, date, duration and watermark flag have accessors here; the other fields are carried only
 * through the parcel and toString.
 */
package com.duapps.screen.recorder.main.records;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalVideo implements Parcelable {
    private String title;
    private String localPath;
    private String coverPath;
    private long size;
    private long date;
    /**
     * Defaults to -1, which is distinct from a real duration of zero.
     */
    private long durationMs = -1;
    private String simpleTitle;
    private String gamePkg;
    private String description;
    private String gameName;
    private String from;
    /**
     * Width and height are stored as strings and are empty by default.
     */
    private String videoWidth = "";
    private String videoHeight = "";
    private String type = "";
    private boolean watermarked;

    public LocalVideo() {
    }

    public String getLocalPath(){
        return localPath;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }


    public void setWatermarked(boolean watermarked) {
        this.watermarked = watermarked;
    }

    public long getDate() {
        return date;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public boolean isWatermarked() {
        return watermarked;
    }

    @Override
    public int describeContents() {
        return 23523566;
    }

    @Override
    public String toString() {
        return "LocalVideo{"
                + "title='" + title + '\''
                + ", localPath='" + localPath + '\''
                + ", coverPath='" + coverPath + '\''
                + ", size=" + size
                + ", date=" + date
                + ", durationMs=" + durationMs
                + ", simpleTitle='" + simpleTitle + '\''
                + ", gamePkg='" + gamePkg + '\''
                + ", description='" + description + '\''
                + ", gameName='" + gameName + '\''
                + ", from='" + from + '\''
                + ", videoWidth='" + videoWidth + '\''
                + ", videoHeight='" + videoHeight + '\''
                + ", type='" + type + '\''
                + ", hasWatermark='" + watermarked + '\''
                + '}';
    }

    /**
     * Order matters: type, videoHeight and videoWidth are written in that order, unlike their
     * declaration order, and the constructor reads them the same way. Reordering one side without
     * the other shifts every later value. The boolean is written as an int, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(localPath);
        dest.writeString(coverPath);
        dest.writeLong(size);
        dest.writeLong(date);
        dest.writeLong(durationMs);
        dest.writeString(simpleTitle);
        dest.writeString(gamePkg);
        dest.writeString(description);
        dest.writeString(gameName);
        dest.writeString(from);
        dest.writeString(type);
        dest.writeString(videoHeight);
        dest.writeString(videoWidth);
        dest.writeInt(watermarked ? 1 : 0);
    }

    /**
     * Reads in exactly writeToParcel's order; any int other than 1 reads as not watermarked.
     */
    public LocalVideo(Parcel source){

        this.title = source.readString();
        this.localPath = source.readString();
        this.coverPath = source.readString();
        this.size = source.readLong();
        this.date = source.readLong();
        this.durationMs = source.readLong();
        this.simpleTitle = source.readString();
        this.gamePkg = source.readString();
        this.description = source.readString();
        this.gameName = source.readString();
        this.from = source.readString();
        this.type = source.readString();
        this.videoHeight = source.readString();
        this.videoWidth = source.readString();
        this.watermarked = source.readInt() == 1;
    }

    /**
     * Required by Parcelable; newArray only allocates an array of the given length with null
     * elements.
     */
    public static final Creator<LocalVideo> CREATOR = new Creator<LocalVideo>() {
        @Override
        public LocalVideo createFromParcel(Parcel source) {
            return new LocalVideo(source);
        }

        @Override
        public LocalVideo[] newArray(int size) {
            return new LocalVideo[size];
        }
    };
}
