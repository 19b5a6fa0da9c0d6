/*
 * Queries external-storage images from MediaStore and classifies their rows for BaseMediaLoader.
 * Two flags pick the mime types: onlyGif asks for GIFs alone, while showGif adds GIF to JPEG, PNG
 * and JPG. An optional bucket list narrows the query to those folders. Flags and list must be set
 * before applyQueryArgs, which reads getSelection and getMimeTypes once. Rows become ImageItem
 * objects carrying width and height, and loader id 0 gets an ALL folder titled for images or GIFs.
 */
package com.duapps.gifmaker.mediapicker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.loader2.FileKeys;

import java.util.List;

public class ImageMediaLoader extends BaseMediaLoader {
    /**
     * The columns read back by loadItems, getBucketInfo and buildImageItem; if DATA were absent,
     * every row would be skipped.
     */
    private static final String[] projection = new String[]{
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT
    };
    /**
     * Null or empty means no bucket clause in the selection and only mime types as arguments.
     */
    private List<String> bucketFilter;
    private boolean showGif;
    /**
     * Takes precedence over showGif in both getSelection and getMimeTypes.
     */
    private boolean onlyGif;

    public ImageMediaLoader(Context context) {
        super(context);
    }

    @Override
    public String getAllTitle() {
        return onlyGif ? getContext().getString(R.string.dugif_all_gif) :
                getContext().getString(R.string.dugif_all_image);
    }

    @Override
    public MediaItem.MediaType getMediaType(String path, String mimeType) {
        // GIF rows are accepted even when GIFs weren't asked for; the selection already limits
        // which mime types arrive.
        if (!TextUtils.equals(mimeType, "image/gif")
                && !TextUtils.equals(mimeType, "image/jpeg")
                && !TextUtils.equals(mimeType, "image/jpg")
                && !TextUtils.equals(mimeType, "image/png")) {
            return MediaItem.MediaType.INVALID;
        }
        return MediaItem.MediaType.IMAGE;
    }

    @Override
    public int getFolderType(String path) {
        // Exact, case-sensitive match on the bucket display name: three known names get tags 0, 1
        // and 2, and every other bucket gets 4, the same tag BaseMediaLoader uses when folders
        // aren't classified.
        if (TextUtils.equals(path, "RecordMasterScreenshots")) {
            return 0;
        } else if (TextUtils.equals(path, "RecordMasterEdit")) {
            return 1;
        } else if (TextUtils.equals(path, "Screenshots")) {
            return 2;
        } else {
            return 4;
        }
    }

    @Override
    public boolean supportsBuckets() {
        return true;
    }

    @Override
    public boolean supportsAllFolder(int type) {
        // Only the loader created with id 0 gets the ALL folder; id 1, the bucket-filtered query,
        // does not.
        return type == 0;
    }

    @Override
    public Pair<String, String> getBucketInfo(Cursor cursor) {
        // A missing bucket id falls back to "-1" and a missing name to "", and an empty name makes
        // loadItems skip the row.
        String bucketId = (String)
                getColumnValue(cursor, MediaStore.Images.Media.BUCKET_ID, "-1");
        String bucketName = (String)
                getColumnValue(cursor, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "");
        return new Pair<>(bucketId, bucketName);
    }

    public ImageItem buildImageItem(MediaItem item, Cursor cursor) {
        // Missing or NULL dimensions become 0.
        int width = (int) getColumnValue(cursor, MediaStore.Images.ImageColumns.WIDTH, 0);
        int height = (int) getColumnValue(cursor, MediaStore.Images.ImageColumns.HEIGHT, 0);
        return new ImageItem(item, width, height);
    }

    @Override
    public MediaItem buildItem(MediaItem item, Cursor data) {
        return buildImageItem(item, data);
    }

    public void setShowGif(boolean showGif) {
        this.showGif = showGif;
    }

    public void setBucketFilter(List<String> bucketFilter) {
        this.bucketFilter = bucketFilter;
    }

    public void setOnlyGif(boolean onlyGif) {
        this.onlyGif = onlyGif;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public String getSelection() {
        // Placeholder counts: onlyGif alone gives one, showGif alone gives four, and neither gives
        // three, plus two per filter bucket (its id and name), matching the lengths from
        // getMimeTypes. With no filter and neither flag set, the result is
        // "mime_type=? or mime_type=? or mime_type=? ".
        String selection;
        try {
            StringBuilder builder = new StringBuilder();
            // The same placeholder list from FileKeys goes into both IN lists, and the opened
            // parenthesis is closed below, so the mime alternatives are ANDed with the bucket
            // tests as one group.
            if (bucketFilter != null && bucketFilter.size() > 0) {
                Pair<String, List<String>> bucketKey =
                        FileKeys.buildKeyPair(bucketFilter);
                builder.append(MediaStore.Images.Media.BUCKET_ID).append(" IN (")
                        .append(bucketKey.first).append(") AND ")
                        .append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append(" IN (")
                        .append(bucketKey.first).append(") AND (");
            }
            builder.append(MediaStore.Images.ImageColumns.MIME_TYPE).append("=?");
            if (!onlyGif) {
                builder.append(" or ").append(MediaStore.Images.ImageColumns.MIME_TYPE).append("=? or ")
                        .append(MediaStore.Images.ImageColumns.MIME_TYPE).append("=? ");
                if (showGif) {
                    builder.append(" or ").append(MediaStore.Images.ImageColumns.MIME_TYPE).append("=?");
                }
            }
            if (bucketFilter != null && bucketFilter.size() > 0) {
                builder.append(")");
            }
            selection = builder.toString();
        } catch (NullPointerException e) {
            throw e;
        } catch (IndexOutOfBoundsException e) {
            throw e;
        }
        return selection;
    }

    @Override
    public String getSortOrder() {
        // Newest first, which decides which item names and sizes a new group in loadItems.
        return MediaStore.Images.Media.DATE_ADDED + " DESC";
    }

    @Override
    public String[] getMimeTypes() {
        // onlyGif is checked first, as in getSelection, so the count matches its placeholders.
        // The filter buckets' ids and names come ahead of the mime types, as their clauses do.
        if (onlyGif) {
            return FileKeys.buildSelectionArgs(bucketFilter, new String[]{"image/gif"});
        } else if (showGif) {
            return FileKeys.buildSelectionArgs(bucketFilter,
                    new String[]{"image/jpeg", "image/png", "image/jpg", "image/gif"});
        } else {
            return FileKeys.buildSelectionArgs(bucketFilter, new String[]{"image/jpeg", "image/png", "image/jpg"});
        }
    }
}
