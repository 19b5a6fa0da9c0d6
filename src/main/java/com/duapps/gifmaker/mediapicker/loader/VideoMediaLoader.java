/*
 * Queries external-storage videos from MediaStore and turns rows of mime type video/mp4 into
 * VideoItem objects for BaseMediaLoader. An optional bucket list, set before applyQueryArgs,
 * restricts the query to those folders. Its values lead the selection arguments, ahead of the
 * single mime type. Loader id 2 gets an ALL folder titled for videos; folders are tagged 5 for two
 * known names and 6 otherwise.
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

public class VideoMediaLoader extends BaseMediaLoader {
    /**
     * DISPLAY_NAME, DURATION, WIDTH and HEIGHT feed each VideoItem; the other columns feed
     * BaseMediaLoader's row loop.
     */
    private static final String[] projection = new String[]{MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA, MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Video.VideoColumns.WIDTH,
            MediaStore.Video.VideoColumns.HEIGHT
    };
    /**
     * Null or empty means no bucket clause, with the mime type as the only argument.
     */
    private List<String> bucketFilter;

    public VideoMediaLoader(Context context) {
        super(context);
    }

    @Override
    public int getFolderType(String path) {
        // Exact, case-sensitive match on the bucket display name, so "RecordMaster" would get 6.
        if (TextUtils.equals(path, "recordmaster")
                || TextUtils.equals(path, "VideoEdit")) {
            return 5;
        } else {
            return 6;
        }
    }

    @Override
    public MediaItem.MediaType getMediaType(String path, String mimeType) {
        // Must agree with the single mime type from getMimeTypes; rows of any other type are
        // dropped by loadItems.
        if (TextUtils.equals(mimeType, "video/mp4")) {
            return MediaItem.MediaType.VIDEO;
        } else {
            return MediaItem.MediaType.INVALID;
        }
    }

    @Override
    public String getAllTitle() {
        return getContext().getString(R.string.dugif_all_video);
    }

    @Override
    public boolean supportsBuckets() {
        return true;
    }

    @Override
    public boolean supportsAllFolder(int type) {
        // Only id 2, the unfiltered video query, gets the ALL folder; id 3 does not.
        return type == 2;
    }

    @Override
    public Pair<String, String> getBucketInfo(Cursor cursor) {
        // The defaults "-1" and "" apply when the columns are missing or NULL, and an empty name
        // makes loadItems skip the row.
        String bucketId = (String) getColumnValue(cursor, MediaStore.Video.Media.BUCKET_ID, "-1");
        String bucketName = (String) getColumnValue(cursor, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "");
        return new Pair<>(bucketId, bucketName);
    }

    public VideoItem buildVideoItem(MediaItem item, Cursor cursor) {
        // A missing DISPLAY_NAME gives an empty title, and missing duration or dimensions give 0;
        // duration is in milliseconds as MediaStore stores it.
        String title = (String) getColumnValue(cursor, MediaStore.MediaColumns.DISPLAY_NAME, "");
        long duration = (long) getColumnValue(cursor, MediaStore.Video.VideoColumns.DURATION, 0L);
        int width = (int) getColumnValue(cursor, MediaStore.Video.VideoColumns.WIDTH, 0);
        int height = (int) getColumnValue(cursor, MediaStore.Video.VideoColumns.HEIGHT, 0);
        return new VideoItem(item, title, duration, width, height);
    }

    @Override
    public MediaItem buildItem(MediaItem item, Cursor data) {
        return buildVideoItem(item, data);
    }

    public void setBucketFilter(List<String> bucketFilter) {
        this.bucketFilter = bucketFilter;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public String getSelection() {
        // One placeholder, matching the single mime type from getMimeTypes. Without a filter the
        // result is just "mime_type=?". With a filter, the bucket clauses come first, with one
        // placeholder per bucket id and one per name, whose values getMimeTypes puts ahead of the
        // mime type, and the mime test is wrapped in parentheses.
        StringBuilder builder = new StringBuilder();
        if (bucketFilter != null && bucketFilter.size() > 0) {
            Pair<String, List<String>> pair =
                    FileKeys.buildKeyPair(bucketFilter);
            builder.append(MediaStore.Images.Media.BUCKET_ID).append(" IN (")
                    .append(pair.first).append(") AND ")
                    .append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME).append(" IN (")
                    .append(pair.first).append(") AND (");
        }
        builder.append(MediaStore.Images.ImageColumns.MIME_TYPE).append("=?");
        if (bucketFilter != null && bucketFilter.size() > 0) {
            builder.append(")");
        }
        return builder.toString();
    }

    @Override
    public String getSortOrder() {
        // Newest first, so each group's first item is its most recently added video.
        return MediaStore.MediaColumns.DATE_ADDED + " DESC";
    }

    @Override
    public String[] getMimeTypes() {
        return FileKeys.buildSelectionArgs(bucketFilter, new String[]{"video/mp4"});
    }
}
