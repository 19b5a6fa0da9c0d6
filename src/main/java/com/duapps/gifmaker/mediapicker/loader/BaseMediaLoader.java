/*
 * Builds a MediaStore query from the subclass's query spec and turns the resulting rows into
 * folders of media items for a picker. applyQueryArgs must run before the loader starts, so the
 * CursorLoader has its uri, projection, selection, arguments and sort order. loadItems then walks
 * the delivered cursor and filters out rows it can't use. It asks the subclass to classify and
 * build each item, then groups the items by bucket. For loader ids the subclass accepts, items
 * also go into an ALL folder; the groups are then sorted and handed to the listener.
 */
package com.duapps.gifmaker.mediapicker.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.mediapicker.AllItemsFolder;
import com.duapps.gifmaker.mediapicker.MediaGroup;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.loader2.ItemDateComparator;
import com.duapps.gifmaker.mediapicker.loader2.MediaLoaderCallbacks;
import com.duapps.gifmaker.util.FileUtil;

import java.io.File;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * R is the item type that buildItem returns; subclasses supply both the query parts and the
 * per-row decisions that loadItems calls.
 */
public abstract class BaseMediaLoader<R extends MediaItem> extends CursorLoader
        implements MediaLoaderDelegate<R>, MediaQuerySpec {
    public BaseMediaLoader(Context context) {
        super(context);
    }

    /**
     * Copies each query part from the subclass into the CursorLoader; the arguments come from
     * getMimeTypes, so their count must equal the ? placeholders in getSelection.
     */
    public void applyQueryArgs() {
        setUri(getContentUri());
        setProjection(getProjection());
        setSelectionArgs(getMimeTypes());
        setSelection(getSelection());
        setSortOrder(getSortOrder());
    }

    /**
     * Returns the column converted to the type of defaultValue, or defaultValue itself when the
     * column is missing, the field is NULL or the text doesn't parse. For example, a SIZE stored
     * as the string "1024" with default 0L gives Long 1024, while "abc" logs a
     * NumberFormatException and gives 0L. For String, Long, Integer, Float and Double defaults the
     * result keeps that type, so callers can cast it.
     */
    protected Object getColumnValue(Cursor cursor, String column, Object defaultValue) {
        try {
            int index = cursor.getColumnIndexOrThrow(column);
            // The switch goes by the type stored in this row's field, which in SQLite may differ
            // from row to row.
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_STRING:
                    String rawValue = cursor.getString(index);
                    try {
                        if (defaultValue instanceof String) {
                            defaultValue = rawValue;
                        } else if (defaultValue instanceof Long) {
                            defaultValue = Long.valueOf(rawValue);
                        } else if (defaultValue instanceof Integer) {
                            defaultValue = Integer.valueOf(rawValue);
                        } else if (defaultValue instanceof Double) {
                            defaultValue = Double.valueOf(rawValue);
                        } else if (defaultValue instanceof Float) {
                            defaultValue = Float.valueOf(rawValue);
                        } else if (defaultValue instanceof Blob) {
                            defaultValue = cursor.getBlob(index);
                        }
                    } catch (NumberFormatException e) {
                        Logger.logException("BaseMediaLoader", e);
                    }
                    break;
                // Unmatched types fall through to the conversions of the following cases.
                case Cursor.FIELD_TYPE_INTEGER:
                    // An INTEGER read into a String default becomes its decimal text, e.g. 42
                    // becomes "42".
                    if (defaultValue instanceof String) {
                        defaultValue = String.valueOf(cursor.getLong(index));
                    } else if (defaultValue instanceof Long) {
                        defaultValue = cursor.getLong(index);
                    } else if (defaultValue instanceof Integer) {
                        defaultValue = cursor.getInt(index);
                    }
                case Cursor.FIELD_TYPE_FLOAT:
                    if (defaultValue instanceof Float) {
                        defaultValue = cursor.getFloat(index);
                    } else if (defaultValue instanceof Double) {
                        defaultValue = cursor.getDouble(index);
                    }
                case Cursor.FIELD_TYPE_BLOB:
                    if (defaultValue instanceof Blob) {
                        defaultValue = cursor.getBlob(index);
                    }
                // NULL fields land here and return the default.
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            Logger.logException("BaseMediaLoader", e);
        }
        return defaultValue;
    }

    private String getPath(MediaItem item) {
        return item.getPath();
    }

    /**
     * A null or empty cursor still reports the ALL folder, if this loader has one, to the
     * listener.
     */
    @Override
    public void loadItems(Cursor cursor, MediaLoaderCallbacks.MediaLoadListener listener) {
        List<MediaGroup<R>> mediaGroups = new ArrayList<>();
        AllItemsFolder<R> allItemsFolder = new AllItemsFolder<>();

        // getId is the id the loader was registered under; only ids the subclass accepts get the
        // ALL folder, placed first in the list.
        if (supportsAllFolder(getId())) {
            allItemsFolder.setPath(getAllTitle());
            allItemsFolder.setId("ALL");
            mediaGroups.add(0, allItemsFolder);
        }
        if (cursor != null && cursor.getCount() > 0) {
            // Rewinds so the loop starts at the first row whatever position the cursor was left
            // at.
            cursor.moveToPosition(-1);
            // Only files whose direct parent is this directory are dropped; files in its
            // subdirectories are kept.
            File defaultSaveFolder = new File(FileUtil.getPermanentDir());
            while (cursor.moveToNext()) {
                String data;
                int id;
                long dateAdded;
                long size;
                MediaItem.MediaType mediaType;
                Pair<String, String> bucketInfo;
                try {
                    // A missing DATA column throws IllegalArgumentException, which skips the row
                    // in the catch below.
                    data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    if (TextUtils.isEmpty(data)) {
                        continue;
                    }
                    // 过滤掉默认保存目录中的文件
                    File f = new File(data);
                    File parentFile = f.getParentFile();
                    if (parentFile != null && parentFile.equals(defaultSaveFolder)) {
                        continue;
                    }

                    // These casts match the default's type; a missing or NULL column gives 0 or an
                    // empty mime type.
                    id = (int) getColumnValue(cursor, BaseColumns._ID, 0);
                    dateAdded = (long) getColumnValue(cursor, MediaStore.MediaColumns.DATE_ADDED, 0L);
                    size = (long) getColumnValue(cursor, MediaStore.MediaColumns.SIZE, 0L);
                    String mimeType = (String) getColumnValue(cursor, MediaStore.MediaColumns.MIME_TYPE, "");
                    mediaType = getMediaType(data, mimeType);
                    // The bucket is fetched only once the mime check passes, assigning bucketInfo
                    // on the way; a row with no bucket or an empty bucket name is dropped, so
                    // every group has a non-empty path.
                    if (mediaType == MediaItem.MediaType.INVALID ||
                            (bucketInfo = getBucketInfo(cursor)) == null ||
                            (bucketInfo != null && TextUtils.isEmpty(bucketInfo.second))) {
                        continue;
                    }
                } catch (IllegalArgumentException e) {
                    Logger.logException("BaseMediaLoader", e);
                    continue;
                }
                MediaGroup<R> mediaGroup = new MediaGroup<>();
                mediaGroup.setId(bucketInfo.first);
                mediaGroup.setPath(bucketInfo.second);

                int position;
                // With both flags set, the subclass tags the item from the bucket name; otherwise
                // every item gets tag 4.
                if (supportsAllFolder(getId()) && supportsBuckets()) {
                    position = getFolderType(bucketInfo.second);
                } else {
                    position = 4;
                }
                MediaItem mediaItem = new MediaItem();
                mediaItem.setId(id);
                mediaItem.setPath(data);
                mediaItem.setType(mediaType);
                mediaItem.setPosition(position);
                mediaItem.setDateModified(dateAdded);
                mediaItem.setSize(size);
                R item = buildItem(mediaItem, cursor);
                // contains and indexOf rely on MediaGroup's equals to match the new group against
                // an existing one. A new group takes its name, size and type fields from its first
                // item, which is the newest item of its bucket under the DATE_ADDED DESC order
                // both subclasses use.
                if (!mediaGroups.contains(mediaGroup)) {
                    mediaGroup.addItem(item);
                    mediaGroup.setName(getPath(item));
                    mediaGroup.setSize(item.getDateModified());
                    mediaGroup.setType(item.getPosition());
                    mediaGroups.add(mediaGroup);
                } else {
                    mediaGroups.get(mediaGroups.indexOf(mediaGroup)).addItem(item);
                }
                //添加到所有分组
                if (supportsAllFolder(getId())) {
                    allItemsFolder.addItem(item);
                }
            }

            // The ALL folder is named from its first item, the first row that survived the
            // filters.
            if (supportsAllFolder(getId()) && allItemsFolder.getItems().size() > 0) {
                allItemsFolder.setName(getPath(allItemsFolder.getItems().get(0)));
            }

            // Sorting runs only when the cursor had rows, and it includes the ALL folder, so
            // ItemDateComparator decides where that folder ends up.
            Collections.sort(mediaGroups, new ItemDateComparator());
        }
        // A null listener discards the result.
        if (listener != null) {
            listener.onMediaLoaded(mediaGroups);
        }
    }
}
