/*
 * Base for GL textures built from a background frame's source. setConfig gives the target its
 * frame, and prepare then creates the texture through the subclass's createTexture once per
 * thread. getTextureId hands the texture out, and release deletes it so the next prepare builds a
 * new one. isExpiredAt tells the renderer when the frame's time range is over.
 */
package com.duapps.screen.recorder.encoder.background.target;

import android.opengl.GLES20;

import com.duapps.screen.recorder.codec.TimeRangeUtil;
import com.duapps.screen.recorder.media.encoder.video.background.BackgroundFrame;
import com.duapps.screen.recorder.utils.Size;

public abstract class BackgroundTarget<T> {
    /**
     * -12345 marks that no texture is held.
     */
    private int textureId = -12345;
    protected BackgroundFrame<T> config;
    /**
     * Per-thread flag: null before prepare runs on that thread, true after it, false after
     * release.
     */
    private final ThreadLocal<Boolean> initialized = new ThreadLocal<>();

    BackgroundTarget() {

    }

    private void deleteTexture() {
        if (textureId != -12345) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -12345;
        }
    }

    private void checkReady() {
        if (config == null) {
            throw new IllegalStateException("You should init BackgroundTarget first");
        }
        // getTextureId fails unless prepare has run on the calling thread.
        if (initialized.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    public void release() {
        initialized.set(false);
        deleteTexture();
    }

    public void setConfig(BackgroundFrame<T> config) {
        if (config == null || config.src == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = config;
    }

    /**
     * Any old texture is deleted before a new one is made, and only the first element of the
     * subclass's array is kept.
     */
    public final void prepare(Size outputSize) {
        if (config == null) {
            throw new IllegalArgumentException("You should init first");
        }
        if (initialized.get() == null || !initialized.get()) {
            deleteTexture();
            textureId = createTexture(outputSize)[0];
            initialized.set(true);
        }
    }

    public boolean isExpiredAt(long realTimeMs) {
        return config == null || TimeRangeUtil.isAboveUpperBound(realTimeMs, config.timeRange);
    }

    abstract int[] createTexture(Size size);

    public int getTextureId() {
        checkReady();
        return textureId;
    }
}
