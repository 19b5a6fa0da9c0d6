package com.briromex.base.ui.font;

import android.content.Context;
import android.graphics.Typeface;

import com.briromex.base.log.Logger;

/**
 * The app's title and input font, Gotham, loaded once from assets/fonts/Gotham.ttf and handed
 * out in the style asked for (a Typeface style: 1 bold, 2 italic). If the file cannot be read,
 * the system default font is used instead.
 */
public class FontUtils {
    private static final String TAG = "FontUtils";

    private static Typeface gotham;

    public static synchronized Typeface getTypeface(Context context, int style) {
        if (gotham == null) {
            try {
                gotham = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Gotham.ttf");
            } catch (RuntimeException e) {
                Logger.logException(TAG, e);
                gotham = Typeface.DEFAULT;
            }
        }
        return Typeface.create(gotham, style);
    }
}
