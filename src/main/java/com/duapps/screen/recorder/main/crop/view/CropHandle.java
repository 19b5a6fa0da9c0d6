package com.duapps.screen.recorder.main.crop.view;

/**
 * Where the crop rectangle's drag handles are drawn.
 */
public class CropHandle {

    /** Handle positions relative to the crop rectangle's edges. */
    public enum Location {
        /** Handles drawn inside the rectangle, so they stay visible at the frame's edges. */
        In,
        /** Handles drawn centred on the rectangle's edges. */
        On
    }
}
