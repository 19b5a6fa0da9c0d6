/*
 * Builds one media group from the mp4 files in the WhatsApp animated GIFs folder on external
 * storage. loadWhatsAppDirectory calls listVideoFiles to scan the folder. listVideoFiles uses
 * createMediaItem to turn each file into an ImageItem sized from its video metadata, skips files
 * whose metadata is null, and sorts the rest with ModifiedTimeComparator.
 */
package com.duapps.gifmaker.mediapicker.ui;

import android.os.Environment;
import android.util.Log;

import com.duapps.gifmaker.mediapicker.MediaGroup;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.loader.ImageItem;
import com.duapps.gifmaker.mediapicker.loader2.ModifiedTimeComparator;
import com.duapps.screen.recorder.codec.MediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WhatsAppGifLoader {

    public static MediaGroup<MediaItem> loadWhatsAppDirectory() {
        MediaGroup<MediaItem> mediaGroup = new MediaGroup<>();
        mediaGroup.setPath("WhatsApp Animated Gifs");
        mediaGroup.getItems().addAll(listVideoFiles("WhatsApp/Media/WhatsApp Animated Gifs"));
        // The group name becomes the path of the first sorted item; an empty folder leaves the
        // name unset.
        if (mediaGroup.getItems().size() != 0) {
            mediaGroup.setName(mediaGroup.getItems().get(0).getPath());
        }
        return mediaGroup;
    }

    private static MediaItem createMediaItem(File f) {
        Log.d("WhatsAppGIFLoader", "constructMediaItem: f = " + f.getAbsolutePath());
        // The id is what MediaItem.equals compares, so each file gets its own id from its path.
        MediaItem item = new MediaItem(f.getAbsolutePath().hashCode(), f.getAbsolutePath(),
                4, f.lastModified(), MediaItem.MediaType.IMAGE);
        MediaUtil.VideoMetaData metaData = MediaUtil.getVideoMetaData(f.getAbsolutePath(), false);
        // A null result drops the file, and the MediaItem built above is discarded.
        if (metaData == null) {
            return null;
        }
        MediaItem imageItem = new ImageItem(item, metaData.width, metaData.height);
        return imageItem;
    }

    private static List<MediaItem> listVideoFiles(String name) {
        ArrayList<MediaItem> videos = new ArrayList<>();
        File whatsAppVideoDir = new File(Environment.getExternalStorageDirectory(), name);
        // A missing folder or a non-directory yields an empty list; listFiles returns null on an
        // I/O error.
        if (whatsAppVideoDir.isDirectory()) {
            File[] files = whatsAppVideoDir.listFiles();
            if (files == null || files.length == 0) {
                return videos;
            }
            for (File f : files) {
                // Only names ending in the exact lowercase .mp4 suffix are kept.
                if (f.getName().endsWith(".mp4")) {
                    MediaItem item = createMediaItem(f);
                    if (item != null) {
                        videos.add(item);
                    }
                }
            }
            Collections.sort(videos, new ModifiedTimeComparator());
        }
        return videos;
    }
}
