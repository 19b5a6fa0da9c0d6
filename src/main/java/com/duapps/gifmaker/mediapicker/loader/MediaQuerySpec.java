package com.duapps.gifmaker.mediapicker.loader;

import android.net.Uri;

/**
 * The ? placeholders in getSelection are filled from getMimeTypes, so their counts must match.
 */
public interface MediaQuerySpec {
    /**
     * Returns the MediaStore Uri to query.
     */
    Uri getContentUri();

    /**
     * Returns the column data to be extracted.
     */
    String[] getProjection();

    /**
     * Returns the conditions of the query.
     */
    String getSelection();

    /**
     * Returns Order of queried data.
     */
    String getSortOrder();

    /**
     * Returns the selection arguments: the filter buckets' ids and names, if any, then the mime
     * types.
     */
    String[] getMimeTypes();
}
