/*
 * Declares a single accessor for an item's position, which MediaItem implements.
 */
package com.duapps.gifmaker.mediapicker;

public interface Positioned {
    int getPosition();
}
