package com.duapps.gifmaker.mediapicker.loader2;

import com.duapps.gifmaker.mediapicker.MediaItem;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts MediaItems newest first by the last-modified time of the file at each item's path; a
 * missing file reports 0, so it sorts last. Each comparison reads the file system twice.
 */
public class ModifiedTimeComparator implements Comparator {
    public int compareModified(MediaItem item1, MediaItem item2) {
        File f1 = new File(item1.getPath());
        File f2 = new File(item2.getPath());

        long t1 = f1.lastModified();
        long t2 = f2.lastModified();

        if (t1 < t2) {
            return 1;
        } else if (t1 > t2) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareModified((MediaItem) lhs, (MediaItem) rhs);
    }
}
