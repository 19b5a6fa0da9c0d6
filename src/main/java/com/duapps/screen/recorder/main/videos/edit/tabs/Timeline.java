/*
 * Models a timeline of non-overlapping segments and a playhead position in milliseconds. canInsert
 * checks a proposed range against the limit and the current segments, and addSegment stores it.
 * setPosition moves the playhead and tells the Listener when the playhead enters or leaves a
 * segment. The selected segment is the first one, in insertion order, whose inclusive range holds
 * the position.
 */
package com.duapps.screen.recorder.main.videos.edit.tabs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Timeline {
    private List<Segment> segments;
    /**
     * Upper bound for canInsert. It starts at -1, so until setLimit is called any range ending at
     * 0 or later is rejected.
     */
    private int limit;
    private int position;
    private Segment selected;
    private Listener listener;
    private OverlapChecker overlapChecker;

    public int getPosition() {
        return position;
    }

    /**
     * Returns the first match in insertion order. Ids come from the clock, so two segments added
     * in the same millisecond share an id.
     */
    public Segment findSegmentById(long id) {
        for (Segment segment : segments) {
            if (segment.id == id) {
                return segment;
            }
        }
        return null;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Changes the bounds without an overlap check or reselection; the selection is updated on the
     * next setPosition.
     */
    public void updateSegment(long segmentId, int start, int end) {
        Segment segment = findSegmentById(segmentId);
        if (segment != null) {
            segment.start = start;
            segment.end = end;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSegmentSelected(Segment segment);

        void onSegmentDeselected(Segment segment);
    }

    public static class Segment implements Comparable {
        public long start;
        public long end;
        public long id;

        public Segment(long id, long start, long end) {
            this.id = id;
            this.start = start;
            this.end = end;
        }

        /**
         * Orders by start only, and a null argument compares as equal.
         */
        public int compareStart(Segment seg) {
            if (seg == null) {
                return 0;
            }

            if (start < seg.start) {
                return -1;
            }
            if (start > seg.start) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compareTo(Object another) {
            return compareStart((Segment) another);
        }
    }

    public Timeline() {
        segments = new ArrayList<>();
        limit = -1;
        position = 0;
    }

    public boolean canInsert(int start, int duration) {
        if (start + duration > limit) {
            return false;
        }

        // Built once around the live segments list, so it sees segments added or removed later.
        if (overlapChecker == null) {
            overlapChecker = new OverlapChecker(segments);
        }

        return overlapChecker.isRangeFree(start, start + duration);
    }

    public long addSegment(int start, int duration) {
        Segment segment = new Segment(System.currentTimeMillis(), start, start + duration);
        segments.add(segment);

        // The new segment becomes selected, with a callback, only when it is the first segment
        // covering the current position.
        Segment hit = findSegmentAtPosition();
        if (hit == segment) {
            selected = segment;
            if (listener != null) {
                listener.onSegmentSelected(selected);
            }
        }

        return segment.id;
    }

    public Segment findSegmentAtPosition() {
        for (Segment segment : segments) {
            if (position >= segment.start && position <= segment.end) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Only changes from no segment to a segment, or back, send a notification. With touching
     * segments 0–100 and 100–200, moving from 50 to 150 switches selected without any callback.
     */
    public void setPosition(int ms) {
        position = ms;
        Segment lastSelected = selected;
        selected = findSegmentAtPosition();
        if (lastSelected == null && selected != null) {
            if (listener != null) {
                listener.onSegmentSelected(selected);
            }
        } else if (lastSelected != null && selected == null) {
            if (listener != null) {
                listener.onSegmentDeselected(lastSelected);
            }
        }
    }

    /**
     * Removing the selected segment leaves selected pointing at it until the next setPosition.
     */
    public void removeSegment(long id) {
        Segment lastFound = null;
        for (Segment segment : segments) {
            if (segment.id == id) {
                lastFound = segment;
                break;
            }
        }
        if (lastFound != null) {
            segments.remove(lastFound);
        }
    }

    /**
     * Returns the live list, so changes made through it skip the overlap check.
     */
    public List<Segment> getSegments() {
        return segments;
    }

    class OverlapChecker {
        List<Segment> segments;

        OverlapChecker(List<Segment> segments) {
            this.segments = segments;
        }

        /**
         * Checks whether the range shares any interior with an existing segment. Touching
         * bounds are allowed: against 100–200, the range 200–300 is free.
         */
        boolean isRangeFree(long start, long end) {
            for (Segment s : segments) {
                boolean overlap = false;
                if (start < s.end && end > s.start) {
                    overlap = true;
                }
                if (overlap) {
                    return false;
                }
            }

            return true;
        }
    }
}
