/*
 * Orders Positioned items in ascending order of getPosition(), so a sorted list runs from lowest
 * to highest position; compare casts both arguments, so any other type throws ClassCastException.
 */
package com.duapps.gifmaker.mediapicker.loader2;

import com.duapps.gifmaker.mediapicker.Positioned;

import java.util.Comparator;

/**
 * 升序排序
 *
 */
public class ItemDateComparator implements Comparator {

    public int compareDates(Positioned item1, Positioned item2) {
        if (item1.getPosition() > item2.getPosition()) {
            return 1;
        } else if (item1.getPosition() == item2.getPosition()) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareDates((Positioned) lhs, (Positioned) rhs);
    }
}
