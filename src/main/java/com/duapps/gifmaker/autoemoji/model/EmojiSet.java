package com.duapps.gifmaker.autoemoji.model;

/**
 * One emoji in three sizes plus a count; each size stays null until its setter is called.
 */
public class EmojiSet {
    // 表情的数量
    private int count;
    private EmojiItem thumbnail;
    private EmojiItem medium;
    private EmojiItem large;

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void setThumbnail(final EmojiItem thumbnail) {
        this.thumbnail = thumbnail;
    }

    public EmojiItem getThumbnail() {
        return thumbnail;
    }

    public void setMedium(final EmojiItem medium) {
        this.medium = medium;
    }

    public EmojiItem getMedium() {
        return medium;
    }

    public void setLarge(final EmojiItem large) {
        this.large = large;
    }

    public EmojiItem getLarge() {
        return large;
    }

}
