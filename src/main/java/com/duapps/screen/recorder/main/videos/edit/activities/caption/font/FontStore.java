package com.duapps.screen.recorder.main.videos.edit.activities.caption.font;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the typefaces that the caption editor has loaded, by font name, for the life of one
 * editor session; the editor clears it when it closes.
 */
public class FontStore {

    private static final FontStore INSTANCE = new FontStore();

    private final Map<String, Typeface> typefaces = new HashMap<>();

    private FontStore() {
    }

    public static FontStore getInstance() {
        return INSTANCE;
    }

    /** Forgets every stored typeface. */
    public synchronized void clear() {
        typefaces.clear();
    }
}
