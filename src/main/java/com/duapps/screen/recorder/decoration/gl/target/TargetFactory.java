package com.duapps.screen.recorder.decoration.gl.target;

import android.graphics.Bitmap;

import com.duapps.screen.recorder.media.video.effect.decoration.item.DecorationConfig;
import com.duapps.screen.recorder.media.video.effect.decoration.item.text.TextConfig;

/**
 * Builds the GL target that matches a decoration's source type.
 */
public class TargetFactory {

    /**
     * Returns a target set up with config: text for a TextConfig source, bitmap for a Bitmap
     * source, and null for a missing config or any other source.
     */
    @SuppressWarnings("unchecked")
    public static DecorationTarget create(DecorationConfig config) {
        if (config == null || config.src == null) {
            return null;
        }
        DecorationTarget target;
        if (config.src instanceof Bitmap) {
            target = new BitmapDecorationTarget();
        } else if (config.src instanceof TextConfig) {
            target = new TextDecorationTarget();
        } else {
            return null;
        }
        target.setConfig(config);
        return target;
    }
}
