/*
 * Keeps one process-wide edit snapshot in a static field. Callers read it through getCopy and
 * write it through update, which copies values in, so no caller ever holds the stored object
 * itself.
 */
package com.duapps.screen.recorder.main.videos.edit.info;

public class VideoEditPlayerInfoManager {
    private static VideoEditPlayerInfo instance;

    public static VideoEditPlayerInfo getCopy() {
        VideoEditPlayerInfo copy = new VideoEditPlayerInfo();
        // Before any update, or after clear, instance is null and copyFrom returns at once, so the
        // copy has every field null.
        copy.copyFrom(instance);
        return copy;
    }

    public static void update(VideoEditPlayerInfo info) {
        ensureInstance();
        instance.copyFrom(info);
    }

    public static void clear() {
        instance = null;
    }

    private static void ensureInstance() {
        if (instance == null) {
            instance = new VideoEditPlayerInfo();
        }
    }
}
