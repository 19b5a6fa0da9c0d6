package com.duapps.gifmaker.mediapicker;

/**
 * The "all" folder that BaseMediaLoader puts first in the folder list and fills with every loaded
 * item. Its position stays 0, so the stable sort by position keeps it ahead of the bucket folders.
 */
public class AllItemsFolder<T extends MediaItem> extends MediaGroup<T> {
}
