package com.duapps.screen.recorder.main.helper;

import android.content.Context;

import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.screen.recorder.main.gif.GifFloatManager;
import com.duapps.screen.recorder.ui.FloatingWindow;

/**
 * Sets up the screen recorder when the app starts.
 */
public class RecorderHelper {

    private static final RecorderHelper INSTANCE = new RecorderHelper();

    private RecorderHelper() {
    }

    public static RecorderHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Brings the GIF recording button back after a restart when the user had it on: the setting
     * is kept, but the window and notification went with the old process. Without the overlay
     * permission nothing is shown, so no permission screen opens at start.
     */
    public void init() {
        Context context = GIFMakerApp.getInstance();
        if (GifFloatManager.isEnabled() && !FloatingWindow.needsOverlayPermission(context)) {
            GifFloatManager.enableGifFloat(context);
        }
    }
}
