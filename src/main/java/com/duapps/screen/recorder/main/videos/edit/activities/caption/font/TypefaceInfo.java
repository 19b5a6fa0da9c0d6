/*
 * Pairs a font URL with its loaded Typeface. Equality and hash depend only on the typeface, so
 * entries with different URLs and the same typeface are equal, and so are two entries whose
 * typefaces are both null.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.caption.font;

import android.graphics.Typeface;

/**
 * Typeface information
 */

public class TypefaceInfo {
    public String url;
    public Typeface typeface;

    @Override
    public boolean equals(Object o) {
        if (o instanceof TypefaceInfo) {
            TypefaceInfo info = (TypefaceInfo)o;
            if (info != null) {
                if (typeface != null) {
                    return typeface.equals(info.typeface);
                } else if (info.typeface == null){
                    return true;
                }
            }
            return false;

        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return typeface != null ? typeface.hashCode() : 0;
    }
}
