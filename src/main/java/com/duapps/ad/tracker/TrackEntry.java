package com.duapps.ad.tracker;

/**
 * One clicked offer waiting for its install, or already rewarded.
 */
class TrackEntry {
    enum TrackState {
        CLICKED, REWARDED
    }

    String type;
    int points;
    String pkg;
    TrackState state;
    long startTime;

    TrackEntry(String type, int points, String pkg, TrackState state, long startTime) {
        this.type = type;
        this.points = points;
        this.pkg = pkg;
        this.state = state;
        this.startTime = startTime;
    }
}
