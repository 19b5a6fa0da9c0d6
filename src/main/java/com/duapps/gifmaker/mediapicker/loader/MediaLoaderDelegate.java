package com.duapps.gifmaker.mediapicker.loader;

import android.database.Cursor;
import android.support.v4.util.Pair;

import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.loader2.MediaLoaderCallbacks;

/**
 * Per-type hooks used by BaseMediaLoader.loadItems. A row is dropped when getMediaType returns
 * INVALID, when getBucketInfo returns null, or when the returned pair has an empty b.
 * getFolderType is consulted only when supportsAllFolder and supportsBuckets both return true.
 */
public interface MediaLoaderDelegate<R extends MediaItem> {
    /**
     * @return ALL folder title.
     */
    String getAllTitle();

    /**
     * @param path     item path.
     * @param mimeType mime type.
     * @return {@link MediaItem.MediaType}
     */
    MediaItem.MediaType getMediaType(String path, String mimeType);

    /**
     * Returns a album folder tag according to the album path.
     */
    int getFolderType(String path);

    /**
     * Check if the loaded data can be classified according to folders.
     */
    boolean supportsBuckets();

    /**
     * Checks if the loaded data can be added to ALL folder.
     */
    boolean supportsAllFolder(int type);

    /**
     * Return id and name of bucket.
     */
    Pair<String, String> getBucketInfo(Cursor cursor);

    /**
     * Returns a {@link MediaItem} object to display in the data page.
     *
     * @see ImageItem for example
     * @see VideoItem for example
     */
    R buildItem(MediaItem item, Cursor data);

    /**
     * Groups the rows of the cursor by bucket and passes the groups to the listener.
     */
    void loadItems(Cursor cursor, MediaLoaderCallbacks.MediaLoadListener listener);
}
