/*
 * Holds one share destination with its display data and the two values that order the chooser
 * list.
 */
package com.duapps.screen.recorder.main.share;

import android.graphics.drawable.Drawable;

public class ShareTarget implements Comparable {
    public String packageName;
    public String activityName;
    public String label;
    public int rank;
    public Drawable icon;
    public long lastUsed;
    public String summary;

    // lower rank first, then the most recently used first
    public int compareByRank(ShareTarget o) {
        // For example, ranks 0 and 4 give -1, so the rank-0 target sorts first; with equal ranks
        // and lastUsed 500 and 200, the 500 one comes first.
        if (rank != o.rank)
            return rank > o.rank ? 1 : -1;
        if (lastUsed != o.lastUsed)
            return lastUsed > o.lastUsed ? -1 : 1;
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        return compareByRank((ShareTarget) o);
    }

}
