/*
 * Holds decoration configs sorted by their range's lower bound and returns those active at a time
 * or frame index. Queries should not go backward: getActiveItems permanently drops items whose
 * range has passed, and it stops scanning at the first item that has not started yet.
 */
package com.duapps.screen.recorder.decoration.timeline;

import com.duapps.screen.recorder.codec.TimeRangeUtil;
import com.duapps.screen.recorder.media.video.effect.decoration.item.DecorationConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DecorationTimeline {

    private static final String TAG = DecorationTimeline.class.getSimpleName();
    private final List<DecorationConfig> items;

    public DecorationTimeline(List<DecorationConfig> list) {
        if (list == null || list.isEmpty()) {
            // A null or empty list leaves items null, and then every query returns null.
            this.items = null;
            return;
        }
        items = new ArrayList<>(list.size());
        items.addAll(list);
        Collections.sort(items, new Comparator<DecorationConfig>() {
            @Override
            public int compare(DecorationConfig a, DecorationConfig b) {
                long lowerBound1 = TimeRangeUtil.getLowerBound(a.range);
                long lowerBound2 = TimeRangeUtil.getLowerBound(b.range);
                // Clamps the long difference to -1..1 so the int cast cannot overflow: lower
                // bounds 5,000,000,000 and 0 give 1.
                long min = Math.min(lowerBound1 - lowerBound2, 1);
                return (int) Math.max(min, -1);
            }
        });
    }

    public List<DecorationConfig> getActiveItems(long timestamp) {
        if (items == null) {
            return null;
        }
        final List<DecorationConfig> activeItems = new ArrayList<>();
        List<DecorationConfig> removingList = new ArrayList<>();
        for (DecorationConfig item : items) {
            if (TimeRangeUtil.isAboveUpperBound(timestamp, item.range)) {
                removingList.add(item);
            } else if (TimeRangeUtil.isInRange(timestamp, item.range)) {
                activeItems.add(item);
            } else {
                // timestamp is below this item's lower bound
                // and items are sorted ascending,
                // so the rest are below theirs too
                break;
            }
        }
        // Removed after the loop, since removing inside the for-each would throw
        // ConcurrentModificationException.
        items.removeAll(removingList);
        // Returns null instead of an empty list; the drawer checks for both.
        return activeItems.size() > 0 ? activeItems : null;
    }


}
