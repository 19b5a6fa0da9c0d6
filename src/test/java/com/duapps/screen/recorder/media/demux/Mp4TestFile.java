package com.duapps.screen.recorder.media.demux;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a minimal MP4 file for the tests: one video track of frameCount samples of 100 bytes,
 * one every frameDurationMs, key frames at samples 1 and 1 + keyInterval..., turned by rotation.
 */
public final class Mp4TestFile {
    private Mp4TestFile() {
    }

    public static File write(File file, int width, int height, int rotation, int frameCount,
                             int frameDurationMs, int keyInterval) throws IOException {
        int timescale = 1000;
        int duration = frameCount * frameDurationMs;
        int sampleSize = 100;
        byte[] ftyp = box("ftyp", bytes("isom", 0x200, "isommp41"));
        int mdatOffset = ftyp.length + 8; // samples follow the mdat header

        ByteArrayOutputStream syncs = new ByteArrayOutputStream();
        int syncCount = 0;
        for (int i = 1; i <= frameCount; i += keyInterval) {
            syncs.write(ints(i), 0, 4);
            syncCount++;
        }
        byte[] stbl = box("stbl", concat(
                box("stsd", concat(ints(0, 1), box("avc1", concat(new byte[6], shorts(1), new byte[16],
                        shorts(width, height), new byte[50])))),
                box("stts", ints(0, 1, frameCount, frameDurationMs)),
                box("stss", concat(ints(0, syncCount), syncs.toByteArray())),
                box("stsz", ints(0, sampleSize, frameCount)),
                box("stsc", ints(0, 1, 1, frameCount, 1)),
                box("stco", ints(0, 1, mdatOffset))));
        byte[] mdia = box("mdia", concat(
                box("mdhd", ints(0, 0, 0, timescale, duration, 0)),
                box("hdlr", concat(ints(0, 0), bytes("vide"), new byte[13])),
                box("minf", stbl)));
        byte[] tkhd = box("tkhd", concat(ints(0, 0, 0, 1, 0, duration, 0, 0, 0, 0),
                matrix(rotation), ints(width << 16, height << 16)));
        byte[] moov = box("moov", concat(box("mvhd", concat(ints(0, 0, 0, timescale, duration), new byte[80])),
                box("trak", concat(tkhd, mdia))));
        byte[] mdat = box("mdat", new byte[frameCount * sampleSize]);

        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(ftyp);
            out.write(mdat);
            out.write(moov);
        } finally {
            out.close();
        }
        return file;
    }

    private static byte[] matrix(int rotation) {
        int one = 0x10000;
        int a = one, b = 0, c = 0, d = one;
        if (rotation == 90) {
            a = 0; b = one; c = -one; d = 0;
        } else if (rotation == 180) {
            a = -one; d = -one;
        } else if (rotation == 270) {
            a = 0; b = -one; c = one; d = 0;
        }
        return ints(a, b, 0, c, d, 0, 0, 0, 0x40000000);
    }

    private static byte[] box(String type, byte[] body) {
        return concat(ints(8 + body.length), bytes(type), body);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            buffer.putInt(v);
        }
        return buffer.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2);
        for (int v : values) {
            buffer.putShort((short) v);
        }
        return buffer.array();
    }

    private static byte[] bytes(String text, int... more) {
        return concat(text.getBytes(), ints(more));
    }

    private static byte[] bytes(String first, int version, String rest) {
        return concat(first.getBytes(), ints(version), rest.getBytes());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
