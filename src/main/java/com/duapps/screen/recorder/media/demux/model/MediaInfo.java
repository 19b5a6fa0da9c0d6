package com.duapps.screen.recorder.media.demux.model;

/**
 * What the demuxer read from an MP4 file about its first video track. Times are in microseconds.
 */
public class MediaInfo {

    /**
     * Where each sample of the track lies and when it shows, in decode order for offsets and
     * entries, in ascending presentation order for the times.
     */
    public static class SampleTable {
        /**
         * File offset of each sample.
         */
        public long[] offsets;
        /**
         * Size in bytes of each sample; its length is the sample count.
         */
        public int[] entries;
        /**
         * Presentation times of the key frames, ascending.
         */
        public long[] syncTimes;
        /**
         * Presentation times of all samples, ascending.
         */
        public long[] sampleTimes;
    }

    public static class TrackHeader {
        /**
         * Average bits per second of the track's samples.
         */
        public int bitrate;
        public long durationUs;
    }

    public static class VideoTrack {
        /**
         * The coded size, before rotation.
         */
        public int width;
        public int height;
        /**
         * Degrees to turn the picture for display: 0, 90, 180 or 270, or -1 when the track's
         * matrix is not a plain turn.
         */
        public int rotation = -1;
    }

    public final SampleTable sampleTable = new SampleTable();
    public final TrackHeader trackHeader = new TrackHeader();
    public final VideoTrack videoTrack = new VideoTrack();

    @Override
    public String toString() {
        return "MediaInfo{" + videoTrack.width + "x" + videoTrack.height + " rotation:" + videoTrack.rotation
                + " durationUs:" + trackHeader.durationUs + " bitrate:" + trackHeader.bitrate
                + " samples:" + (sampleTable.entries == null ? 0 : sampleTable.entries.length)
                + " syncs:" + (sampleTable.syncTimes == null ? 0 : sampleTable.syncTimes.length) + "}";
    }
}
