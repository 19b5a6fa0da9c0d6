package com.duapps.gifmaker.util.gl.egl;

/**
 * Flags for EglCore.create.
 */
public class EglConfig {

    /** Asks for a config whose surfaces can feed a MediaCodec encoder (EGL_RECORDABLE_ANDROID). */
    public static final int RECORDABLE = 0x1;

    /** Asks for a config that can make offscreen (pbuffer) surfaces instead of window surfaces. */
    public static final int OFFSCREEN = 0x2;

    private EglConfig() {
    }
}
