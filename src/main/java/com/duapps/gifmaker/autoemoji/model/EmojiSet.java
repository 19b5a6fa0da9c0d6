package com.duapps.gifmaker.autoemoji.model;

/**
 * One emoji in three sizes plus its id; each size stays null until its setter is called.
 */
public class EmojiSet {
    private int id;
    private EmojiItem thumbnail;
    private EmojiItem medium;
    private EmojiItem large;

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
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
