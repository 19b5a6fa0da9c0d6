/*
 * Describes one activity that accepts a shared GIF, with its label, icon, sort priority and
 * last-use time. Targets compare so that favored apps and recently used ones come first.
 */
package com.duapps.giffeed.share;

import android.graphics.drawable.Drawable;

public class ShareTarget implements Comparable{

    public String packageName;
    public String activityName;
    public String label;
    public String appName;
    public Drawable icon;
    public int priority;
    public long lastUsed;

    // Lower priority value first; on a tie, the most recently used first.
    public int compareWith(ShareTarget shareTarget) {
        if (this.priority == shareTarget.priority) {
            if (this.lastUsed == shareTarget.lastUsed) {
                return 0;
            } else {
                return (this.lastUsed > shareTarget.lastUsed) ? -1 : 1;
            }
        }


        return (this.priority > shareTarget.priority) ? 1 : -1;
    }

    /**
     * Casts without a check, so comparing against anything but a ShareTarget throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o){
        ShareTarget other = (ShareTarget)o;
        return this.compareWith(other);
    }
}
