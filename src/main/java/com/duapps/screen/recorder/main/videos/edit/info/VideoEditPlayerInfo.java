/*
 * Holds one snapshot of a video edit as plain public fields: the source path plus optional speed,
 * trim, middle-cut, music, subtitle, background, rotation, crop and watermark settings, each in
 * its own nested holder type. A null holder means that setting is absent. copyFrom makes this
 * object mirror another. Each holder is reused or created and then filled by its own copyFrom, or
 * set to null when the source has none, and the two item lists are rebuilt entry by entry.
 * Equality of subtitle and music items compares floats through floatEquals and fonts through
 * isSameFont, and leaves out the id field.
 */
package com.duapps.screen.recorder.main.videos.edit.info;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import com.duapps.screen.recorder.main.videos.edit.activities.caption.font.TypefaceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoEditPlayerInfo {
    public String videoPath;
    public SpeedInfo speedInfo;
    public TrimInfo trimInfo;
    public RemoveMidInfo removeMidInfo;
    public MusicInfo musicInfo;
    public SubtitleInfo subtitleInfo;
    public BgImageInfo bgImageInfo;
    public RotationInfo rotationInfo;
    public CropInfo cropInfo;
    public WaterMarkInfo waterMarkInfo;

    // Compares two floats within a small tolerance.
    public static boolean floatEquals(float f1, float f2) {
        // Both bounds are strict, so the difference must lie inside the open range of plus or
        // minus 0.00001. For example, 1.000005 and 1.0 differ by about 0.000005 and count as
        // equal, while 1.0001 and 1.0 differ by 0.0001 and do not.
        return (f1 - f2) < 0.00001F & (f1 - f2) > -0.00001F;
    }

    /**
     * Two nulls match, and a null first font never matches a non-null second. Otherwise the result
     * is whatever TypefaceInfo.equals returns for the pair.
     */
    public static boolean isSameFont(TypefaceInfo f1, TypefaceInfo f2) {
        if (f1 == null && f2 == null) return true;
        return f1 != null && f1.equals(f2);
    }

    /**
     * A null source leaves every field unchanged, including videoPath. Holders already present are
     * filled in place rather than replaced, so references to them held elsewhere see the new
     * values. A null holder in the source clears the matching field here. Each holder's copyFrom
     * reads fields from its argument, which is why it is only called inside the non-null branch.
     */
    void copyFrom(VideoEditPlayerInfo src) {
        if (src == null) {
            return;
        }
        videoPath = src.videoPath;
        if (src.speedInfo != null) {
            if (speedInfo == null) {
                speedInfo = new SpeedInfo();
            }
            speedInfo.copyFrom(src.speedInfo);
        } else {
            speedInfo = null;
        }

        if (src.trimInfo != null) {
            if (trimInfo == null) {
                trimInfo = new TrimInfo();
            }
            trimInfo.copyFrom(src.trimInfo);
        } else {
            trimInfo = null;
        }

        if (src.removeMidInfo != null) {
            if (removeMidInfo == null) {
                removeMidInfo = new RemoveMidInfo();
            }
            removeMidInfo.copyFrom(src.removeMidInfo);
        } else {
            removeMidInfo = null;
        }

        if (src.musicInfo != null) {
            if (musicInfo == null) {
                musicInfo = new MusicInfo();
            }
            musicInfo.copyFrom(src.musicInfo);
        } else {
            musicInfo = null;
        }

        if (src.subtitleInfo != null) {
            if (subtitleInfo == null) {
                subtitleInfo = new SubtitleInfo();
            }
            subtitleInfo.copyFrom(src.subtitleInfo);
        } else {
            subtitleInfo = null;
        }

        if (src.bgImageInfo != null) {
            if (bgImageInfo == null) {
                bgImageInfo = new BgImageInfo();
            }
            bgImageInfo.copyFrom(src.bgImageInfo);
        } else {
            bgImageInfo = null;
        }

        if (src.rotationInfo != null) {
            if (rotationInfo == null) {
                rotationInfo = new RotationInfo();
            }
            rotationInfo.copyFrom(src.rotationInfo);
        } else {
            rotationInfo = null;
        }

        if (src.cropInfo != null) {
            if (cropInfo == null) {
                cropInfo = new CropInfo();
            }
            cropInfo.copyFrom(src.cropInfo);
        } else {
            cropInfo = null;
        }

        if (src.waterMarkInfo != null) {
            if (waterMarkInfo == null) {
                waterMarkInfo = new WaterMarkInfo();
            }
            waterMarkInfo.copyFrom(src.waterMarkInfo);
        } else {
            waterMarkInfo = null;
        }
    }

    /**
     * Lists only the holders that are set, one per line after a header; videoPath is not printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[VideoEditPlayerInfo]").append("\n");
        if (speedInfo != null) sb.append(speedInfo).append("\n");
        if (trimInfo != null) sb.append(trimInfo).append("\n");
        if (removeMidInfo != null) sb.append(removeMidInfo).append("\n");
        if (musicInfo != null) sb.append(musicInfo).append("\n");
        if (subtitleInfo != null) sb.append(subtitleInfo).append("\n");
        if (bgImageInfo != null) sb.append(bgImageInfo).append("\n");
        if (rotationInfo != null) sb.append(rotationInfo).append("\n");
        if (cropInfo != null) sb.append(cropInfo).append("\n");
        if (waterMarkInfo != null) sb.append(waterMarkInfo).append("\n");
        return sb.toString();
    }

    public static class WaterMarkInfo {
        public boolean show;

        /**
         * Reads src directly, so it needs a non-null source, as do the other holders' copyFrom
         * methods.
         */
        public void copyFrom(WaterMarkInfo src) {
            show = src.show;
        }

        @Override
        public String toString() {
            return ">>WaterMarkInfo "
                    + "\n"
                    + "show:" + show
                    + "\n";
        }
    }

    public static class CropInfo {
        public RectF cropRect;

        /**
         * Copies the rectangle's coordinates into a RectF owned by this object, allocating one
         * only when none exists yet. Later changes to the source's rectangle therefore do not show
         * up here. A null source rectangle clears this one.
         */
        public void copyFrom(CropInfo src) {
            if (src.cropRect == null) {
                cropRect = null;
            } else {
                if (cropRect == null) {
                    cropRect = new RectF(src.cropRect);
                } else {
                    cropRect.set(src.cropRect);
                }
            }
        }

        @Override
        public String toString() {
            return ">>CropInfo"
                    + "crop "
                    + "\n"
                    + cropRect;
        }
    }

    public static class RotationInfo {
        public int rotation;

        public void copyFrom(RotationInfo src) {
            rotation = src.rotation;
        }

        @Override
        public String toString() {
            return ">>RotationInfo: "
                    + "\n"
                    + " rotation:" + rotation
                    + "\n";
        }
    }

    public static class BgImageInfo {
        public int type;
        public int resId;
        public String path;
        public Bitmap bitmap;

        /**
         * The Bitmap is copied by reference, so both holders point at the same Bitmap object
         * afterwards.
         */
        public void copyFrom(BgImageInfo src) {
            type = src.type;
            resId = src.resId;
            path = src.path;
            bitmap = src.bitmap;
        }

        @Override
        public String toString() {
            return ">>BgImageInfo "
                    + "\n"
                    + "type:" + type
                    + "<"
                    + "resId:" + resId
                    + " "
                    + "path:" + path
                    + "> "
                    + "bitmap:" + bitmap;
        }
    }

    public static class SubtitleItem {
        public long id;
        public float centerX;
        public float centerY;
        public float rotate;
        public String text;
        public int textColor;
        public float textSize;
        public TypefaceInfo font;
        public long startTime;
        public long endTime;

        /**
         * font is copied by reference, so both items share one TypefaceInfo object.
         */
        public void copyFrom(SubtitleItem src) {
            id = src.id;
            centerX = src.centerX;
            centerY = src.centerY;
            rotate = src.rotate;
            text = src.text;
            textColor = src.textColor;
            textSize = src.textSize;
            font = src.font;
            startTime = src.startTime;
            endTime = src.endTime;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o instanceof SubtitleItem == false) return false;
            SubtitleItem info = (SubtitleItem) o;
            return floatEquals(centerX, info.centerX)
                    && floatEquals(centerY, info.centerY)
                    && floatEquals(rotate, info.rotate)
                    && TextUtils.equals(text, info.text)
                    && textColor == info.textColor
                    && floatEquals(textSize, info.textSize)
                    && startTime == info.startTime
                    && endTime == info.endTime
                    && isSameFont(font, info.font);
        }

        @Override
        public String toString() {
            return "id:" + id
                    + "\n"
                    + "centerX:" + centerX
                    + "\n"
                    + "centerY:" + centerY
                    + "\n"
                    + "rotate:" + rotate
                    + "\n"
                    + "text:" + text
                    + "\n"
                    + "textColor:" + textColor
                    + "\n"
                    + "textSize:" + textSize
                    + "\n"
                    + "startTime:" + startTime
                    + "\n"
                    + "endTime:" + endTime
                    + "\n";
        }
    }

    public static class SubtitleInfo {
        public List<SubtitleItem> items;

        /**
         * Builds a fresh list of fresh items, so editing this copy's list or items leaves the
         * source untouched. Every entry of the source list must be non-null, because each one is
         * read field by field. A null source list makes this list null, and an empty one gives an
         * empty list.
         */
        public void copyFrom(SubtitleInfo src) {
            if (src.items == null) {
                items = null;
            } else {
                List<SubtitleItem> newList = new ArrayList<>();
                for (SubtitleItem item : src.items) {
                    SubtitleItem newItem = new SubtitleItem();
                    newItem.copyFrom(item);
                    newList.add(newItem);
                }
                items = newList;
            }
        }

        @Override
        public String toString() {
            // Each item is followed by an extra newline on top of the one its own toString ends
            // with, which leaves a blank line between entries.
            String ret = ">>SubtitleInfo: "
                    + "\n";
            if (items != null) {
                Iterator<SubtitleItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    ret += iterator.next().toString() + "\n";
                }
            }
            return ret;
        }
    }

    public static class MusicItem {
        public long id;
        public String musicPath;
        public String musicName;
        public long musicStartTime;
        public long musicEndTime;
        public long positionLeft;
        public long positionRight;
        public float musicVolume;
        public boolean looper;

        public void copyFrom(MusicItem src) {
            id = src.id;
            musicPath = src.musicPath;
            musicName = src.musicName;
            musicStartTime = src.musicStartTime;
            musicEndTime = src.musicEndTime;
            positionLeft = src.positionLeft;
            positionRight = src.positionRight;
            musicVolume = src.musicVolume;
            looper = src.looper;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o instanceof MusicItem == false) return false;
            MusicItem info = (MusicItem) o;
            return TextUtils.equals(musicPath, info.musicPath)
                    && TextUtils.equals(musicName, info.musicName)
                    && musicStartTime == info.musicStartTime
                    && musicEndTime == info.musicEndTime
                    && positionLeft == info.positionLeft
                    && positionRight == info.positionRight
                    && floatEquals(musicVolume, info.musicVolume)
                    && looper == info.looper;
        }

        @Override
        public String toString() {
            return "id:" + id
                    + "\n"
                    + "musicPath:" + musicPath
                    + "\n"
                    + "musicName:" + musicName
                    + "\n"
                    + "musicStartTime:" + musicStartTime
                    + "\n"
                    + "musicEndTime:" + musicEndTime
                    + "\n"
                    + "positionLeft:" + positionLeft
                    + "\n"
                    + "positionRight:" + positionRight
                    + "\n"
                    + "musicVolume:" + musicVolume
                    + "\n"
                    + "looper:" + looper
                    + "\n";
        }
    }

    public static class MusicInfo {
        public List<MusicItem> items;
        /**
         * Starts at 1.0 and is copied from the source even when the source has no items.
         */
        public float audioVolume = 1.0F;

        /**
         * Uses the same deep list copy as SubtitleInfo, so source entries must be non-null and a
         * null list stays null.
         */
        public void copyFrom(MusicInfo src) {
            if (src.items == null) {
                items = null;
            } else {
                List<MusicItem> newList = new ArrayList<>();
                for (MusicItem item : src.items) {
                    MusicItem newItem = new MusicItem();
                    newItem.copyFrom(item);
                    newList.add(newItem);
                }
                items = newList;
            }
            audioVolume = src.audioVolume;
        }

        @Override
        public String toString() {
            String ret = ">>MusicInfo "
                    + "\n"
                    + "audioVolume:" + audioVolume
                    + "\n";
            if (items != null) {
                Iterator<MusicItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    // Items are joined with nothing between them, relying on each MusicItem string
                    // ending in a newline.
                    ret += iterator.next().toString();
                }
            }
            return ret;
        }
    }

    public static class RemoveMidInfo {
        public long startTime;
        public long endTime;

        public void copyFrom(RemoveMidInfo src) {
            startTime = src.startTime;
            endTime = src.endTime;
        }

        @Override
        public String toString() {
            // Printed as start/end, while TrimInfo prints the same pair as (start-end).
            return ">>RemoveMidInfo: "
                    + "\n"
                    + startTime + "/" + endTime;
        }
    }

    public static class TrimInfo {
        public long startTime;
        public long endTime;

        public void copyFrom(TrimInfo src) {
            // Both values are copied as given; nothing here orders or bounds them.
            startTime = src.startTime;
            endTime = src.endTime;
        }

        @Override
        public String toString() {
            return ">>TrimInfo: "
                    + "\n"
                    + " ("
                    + startTime + "-" + endTime
                    + ")";
        }
    }

    public static class SpeedInfo {
        public float speed;

        public void copyFrom(SpeedInfo src) {
            speed = src.speed;
        }

        @Override
        public String toString() {
            return ">>SpeedInfo: "
                    + "\n"
                    + " ("
                    + speed
                    + ")";
        }
    }
}
