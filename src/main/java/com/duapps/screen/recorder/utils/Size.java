package com.duapps.screen.recorder.utils;

/**
 * A width and height in pixels. Mutable: callers swap or set its sides in place
 * (for example after an EXIF rotation, or to fit a preview height).
 */
public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
