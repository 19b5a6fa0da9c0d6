package com.duapps.screen.recorder.media.demux;

import com.duapps.screen.recorder.media.demux.model.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads the first video track of an MP4 (ISO base media) file in plain Java: size and rotation
 * from the track header, duration from the media header, and the sample table (sizes, offsets,
 * times and key frames). Only the "moov" box is read into memory; sample data is not touched.
 * Call {@link #open(String)}, then {@link #parse()}.
 */
public class Demuxer {

    /**
     * The file cannot be read or is not an MP4 with a video track.
     */
    public static class VideoParseException extends IOException {
        public VideoParseException(String message) {
            super(message);
        }

        public VideoParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Largest "moov" box read into memory; bigger ones are taken as damage.
     */
    private static final long MAX_MOOV_SIZE = 64L * 1024 * 1024;

    private String path;

    /**
     * Checks that path is a readable file and keeps it for {@link #parse()}.
     */
    public void open(String path) throws VideoParseException {
        if (path == null || !new File(path).isFile() || !new File(path).canRead()) {
            throw new VideoParseException("cannot read " + path);
        }
        this.path = path;
    }

    /**
     * Parses the opened file. Returns the first video track's information.
     */
    public MediaInfo parse() throws VideoParseException {
        if (path == null) {
            throw new VideoParseException("open a file first");
        }
        ByteBuffer moov;
        try {
            moov = readMoov();
        } catch (IOException e) {
            throw new VideoParseException("cannot read " + path, e);
        }
        if (moov == null) {
            throw new VideoParseException("no moov box in " + path);
        }
        try {
            return parseMoov(moov);
        } catch (RuntimeException e) {
            // A truncated or inconsistent box runs the buffer out of bounds.
            throw new VideoParseException("damaged moov box in " + path, e);
        }
    }

    /**
     * Walks the top-level boxes and returns the body of "moov", or null when there is none.
     */
    private ByteBuffer readMoov() throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            long length = file.length();
            long position = 0;
            while (position + 8 <= length) {
                file.seek(position);
                long size = file.readInt() & 0xffffffffL;
                int type = file.readInt();
                int header = 8;
                if (size == 1) {
                    size = file.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = length - position;
                }
                if (size < header) {
                    return null;
                }
                if (type == fourCc("moov")) {
                    long bodySize = Math.min(size, length - position) - header;
                    if (bodySize > MAX_MOOV_SIZE) {
                        throw new IOException("moov too large: " + bodySize);
                    }
                    byte[] body = new byte[(int) bodySize];
                    file.readFully(body);
                    return ByteBuffer.wrap(body);
                }
                position += size;
            }
            return null;
        } finally {
            file.close();
        }
    }

    private static int fourCc(String name) {
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }

    /**
     * The boxes of one track that the parser needs, each as its body (after the box header).
     */
    private static class TrackBoxes {
        ByteBuffer tkhd, mdhd, hdlr, stsd, stts, ctts, stss, stsz, stsc, stco, co64;
    }

    private MediaInfo parseMoov(ByteBuffer moov) throws VideoParseException {
        long movieTimescale = 0;
        int start = moov.position();
        int end = moov.limit();
        for (int pos = start; pos + 8 <= end; ) {
            long size = moov.getInt(pos) & 0xffffffffL;
            int type = moov.getInt(pos + 4);
            int bodyStart = pos + 8;
            if (size == 1) {
                size = moov.getLong(pos + 8);
                bodyStart = pos + 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < bodyStart - pos || pos + size > end) {
                break;
            }
            ByteBuffer body = slice(moov, bodyStart, (int) (pos + size));
            if (type == fourCc("mvhd")) {
                int version = body.get(0);
                movieTimescale = body.getInt(version == 1 ? 20 : 12) & 0xffffffffL;
            } else if (type == fourCc("trak")) {
                TrackBoxes track = new TrackBoxes();
                collect(body, track);
                if (track.hdlr != null && track.hdlr.getInt(8) == fourCc("vide")) {
                    return readTrack(track, movieTimescale);
                }
            }
            pos += size;
        }
        throw new VideoParseException("no video track in " + path);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int from, int to) {
        ByteBuffer copy = buffer.duplicate();
        copy.limit(to);
        copy.position(from);
        return copy.slice();
    }

    /**
     * Walks a container box body and keeps the boxes TrackBoxes has room for, descending into
     * the containers between "trak" and "stbl".
     */
    private static void collect(ByteBuffer container, TrackBoxes track) {
        int end = container.limit();
        for (int pos = 0; pos + 8 <= end; ) {
            long size = container.getInt(pos) & 0xffffffffL;
            int type = container.getInt(pos + 4);
            int bodyStart = pos + 8;
            if (size == 1) {
                size = container.getLong(pos + 8);
                bodyStart = pos + 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < bodyStart - pos || pos + size > end) {
                return;
            }
            ByteBuffer body = slice(container, bodyStart, (int) (pos + size));
            if (type == fourCc("mdia") || type == fourCc("minf") || type == fourCc("stbl")) {
                collect(body, track);
            } else if (type == fourCc("tkhd")) {
                track.tkhd = body;
            } else if (type == fourCc("mdhd")) {
                track.mdhd = body;
            } else if (type == fourCc("hdlr")) {
                track.hdlr = body;
            } else if (type == fourCc("stsd")) {
                track.stsd = body;
            } else if (type == fourCc("stts")) {
                track.stts = body;
            } else if (type == fourCc("ctts")) {
                track.ctts = body;
            } else if (type == fourCc("stss")) {
                track.stss = body;
            } else if (type == fourCc("stsz")) {
                track.stsz = body;
            } else if (type == fourCc("stsc")) {
                track.stsc = body;
            } else if (type == fourCc("stco")) {
                track.stco = body;
            } else if (type == fourCc("co64")) {
                track.co64 = body;
            }
            pos += size;
        }
    }

    private MediaInfo readTrack(TrackBoxes track, long movieTimescale) throws VideoParseException {
        if (track.stts == null || track.stsz == null) {
            throw new VideoParseException("video track without sample table in " + path);
        }
        MediaInfo info = new MediaInfo();
        readTrackHeader(track.tkhd, info);
        if ((info.videoTrack.width == 0 || info.videoTrack.height == 0) && track.stsd != null) {
            // stsd: version/flags, entry count, then the first entry: size, format, 6 reserved
            // bytes, data reference index, 16 bytes of pre-defined and reserved, width, height.
            info.videoTrack.width = track.stsd.getShort(8 + 32) & 0xffff;
            info.videoTrack.height = track.stsd.getShort(8 + 34) & 0xffff;
        }

        long timescale = movieTimescale;
        long duration = 0;
        if (track.mdhd != null) {
            int version = track.mdhd.get(0);
            timescale = track.mdhd.getInt(version == 1 ? 20 : 12) & 0xffffffffL;
            duration = version == 1 ? track.mdhd.getLong(24) : track.mdhd.getInt(16) & 0xffffffffL;
        } else if (track.tkhd != null) {
            int version = track.tkhd.get(0);
            duration = version == 1 ? track.tkhd.getLong(28) : track.tkhd.getInt(20) & 0xffffffffL;
        }
        if (timescale <= 0) {
            throw new VideoParseException("no timescale in " + path);
        }

        int[] sizes = readSampleSizes(track.stsz);
        long[] decodeTimes = readDecodeTimes(track.stts, sizes.length);
        long[] times = new long[sizes.length];
        int[] offsets = readCompositionOffsets(track.ctts, sizes.length);
        for (int i = 0; i < times.length; i++) {
            times[i] = toMicros(decodeTimes[i] + offsets[i], timescale);
        }

        MediaInfo.SampleTable table = info.sampleTable;
        table.entries = sizes;
        table.offsets = readSampleOffsets(track, sizes);
        table.syncTimes = readSyncTimes(track.stss, times);
        table.sampleTimes = times.clone();
        Arrays.sort(table.sampleTimes);

        info.trackHeader.durationUs = toMicros(duration, timescale);
        if (info.trackHeader.durationUs > 0) {
            long totalBytes = 0;
            for (int size : sizes) {
                totalBytes += size;
            }
            info.trackHeader.bitrate = (int) (totalBytes * 8 * 1000000L / info.trackHeader.durationUs);
        }
        return info;
    }

    private static long toMicros(long units, long timescale) {
        return units * 1000000L / timescale;
    }

    /**
     * tkhd holds the display size in 16.16 fixed point and a 3x3 matrix whose first four values
     * (a, b, c, d in 16.16) give the turn.
     */
    private static void readTrackHeader(ByteBuffer tkhd, MediaInfo info) {
        if (tkhd == null) {
            return;
        }
        int version = tkhd.get(0);
        // version/flags 4, then times and ids: 32 bytes in version 1, 20 in version 0, then 8
        // reserved, layer, alternate group, volume and 2 reserved bytes.
        int matrixAt = 4 + (version == 1 ? 32 : 20) + 8 + 8;
        int a = tkhd.getInt(matrixAt);
        int b = tkhd.getInt(matrixAt + 4);
        int c = tkhd.getInt(matrixAt + 12);
        int d = tkhd.getInt(matrixAt + 16);
        int one = 0x10000;
        if (a == one && b == 0 && c == 0 && d == one) {
            info.videoTrack.rotation = 0;
        } else if (a == 0 && b == one && c == -one && d == 0) {
            info.videoTrack.rotation = 90;
        } else if (a == -one && b == 0 && c == 0 && d == -one) {
            info.videoTrack.rotation = 180;
        } else if (a == 0 && b == -one && c == one && d == 0) {
            info.videoTrack.rotation = 270;
        } else {
            info.videoTrack.rotation = -1;
        }
        int sizeAt = matrixAt + 36;
        info.videoTrack.width = tkhd.getInt(sizeAt) >>> 16;
        info.videoTrack.height = tkhd.getInt(sizeAt + 4) >>> 16;
    }

    private static int[] readSampleSizes(ByteBuffer stsz) {
        int sampleSize = stsz.getInt(4);
        int count = stsz.getInt(8);
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = sampleSize != 0 ? sampleSize : stsz.getInt(12 + 4 * i);
        }
        return sizes;
    }

    /**
     * stts runs of (count, delta) give each sample's decode time in the media timescale.
     */
    private static long[] readDecodeTimes(ByteBuffer stts, int sampleCount) {
        long[] times = new long[sampleCount];
        int entries = stts.getInt(4);
        int sample = 0;
        long time = 0;
        for (int i = 0; i < entries && sample < sampleCount; i++) {
            long count = stts.getInt(8 + 8 * i) & 0xffffffffL;
            long delta = stts.getInt(12 + 8 * i) & 0xffffffffL;
            for (long j = 0; j < count && sample < sampleCount; j++) {
                times[sample++] = time;
                time += delta;
            }
        }
        return times;
    }

    /**
     * ctts runs of (count, offset) move presentation after decode time, for streams with
     * B-frames. Without ctts every offset is 0.
     */
    private static int[] readCompositionOffsets(ByteBuffer ctts, int sampleCount) {
        int[] offsets = new int[sampleCount];
        if (ctts == null) {
            return offsets;
        }
        int entries = ctts.getInt(4);
        int sample = 0;
        for (int i = 0; i < entries && sample < sampleCount; i++) {
            long count = ctts.getInt(8 + 8 * i) & 0xffffffffL;
            int offset = ctts.getInt(12 + 8 * i);
            for (long j = 0; j < count && sample < sampleCount; j++) {
                offsets[sample++] = offset;
            }
        }
        return offsets;
    }

    /**
     * Every sample is a key frame when stss is missing. Its sample numbers count from 1.
     */
    private static long[] readSyncTimes(ByteBuffer stss, long[] times) {
        long[] syncTimes;
        if (stss == null) {
            syncTimes = times.clone();
        } else {
            int count = stss.getInt(4);
            syncTimes = new long[count];
            int kept = 0;
            for (int i = 0; i < count; i++) {
                int number = stss.getInt(8 + 4 * i);
                if (number >= 1 && number <= times.length) {
                    syncTimes[kept++] = times[number - 1];
                }
            }
            syncTimes = Arrays.copyOf(syncTimes, kept);
        }
        Arrays.sort(syncTimes);
        return syncTimes;
    }

    /**
     * Chunk offsets (stco or co64) with the samples-per-chunk runs of stsc give each sample's file
     * offset. Returns null when the track has no chunk table.
     */
    private static long[] readSampleOffsets(TrackBoxes track, int[] sizes) {
        ByteBuffer chunkBox = track.stco != null ? track.stco : track.co64;
        if (chunkBox == null || track.stsc == null) {
            return null;
        }
        boolean wide = track.stco == null;
        int chunkCount = chunkBox.getInt(4);
        long[] chunkOffsets = new long[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            chunkOffsets[i] = wide ? chunkBox.getLong(8 + 8 * i) : chunkBox.getInt(8 + 4 * i) & 0xffffffffL;
        }

        long[] offsets = new long[sizes.length];
        int runs = track.stsc.getInt(4);
        int sample = 0;
        for (int run = 0; run < runs; run++) {
            int firstChunk = track.stsc.getInt(8 + 12 * run);
            int samplesPerChunk = track.stsc.getInt(12 + 12 * run);
            int lastChunk = run + 1 < runs ? track.stsc.getInt(8 + 12 * (run + 1)) - 1 : chunkCount;
            for (int chunk = firstChunk; chunk <= lastChunk && chunk <= chunkCount; chunk++) {
                long offset = chunkOffsets[chunk - 1];
                for (int i = 0; i < samplesPerChunk && sample < sizes.length; i++) {
                    offsets[sample] = offset;
                    offset += sizes[sample];
                    sample++;
                }
            }
        }
        return offsets;
    }
}
