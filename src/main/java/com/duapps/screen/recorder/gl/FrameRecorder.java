package com.duapps.screen.recorder.gl;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer of a fixed size. Drawing between {@link #beginDraw()} and
 * {@link #endDraw()} lands in its colour texture instead of the screen, so the caller can read
 * the pixels back with glReadPixels before endDraw.
 */
public class FrameRecorder {
    private int framebuffer;
    private int colorTexture;
    private int depthBuffer;
    /**
     * The framebuffer that was bound before beginDraw, put back by endDraw.
     */
    private final int[] previousFramebuffer = new int[1];

    /**
     * Creates the framebuffer on the calling thread, which must have a current GL context.
     *
     * @param withDepth true to attach a depth buffer as well, for 3D drawing
     */
    public FrameRecorder(int width, int height, boolean withDepth) {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];

        colorTexture = GlUtil.createTextureObject(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, colorTexture, 0);
        if (withDepth) {
            GLES20.glGenRenderbuffers(1, ids, 0);
            depthBuffer = ids[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, depthBuffer);
        }
        GlUtil.checkGlError("FrameRecorder");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Binds the framebuffer and clears it; later draws go into it.
     */
    public void beginDraw() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Puts back the framebuffer that was bound before beginDraw.
     */
    public void endDraw() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
    }

    /**
     * Deletes the framebuffer, its texture and its depth buffer.
     */
    public void release() {
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }
        if (colorTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{colorTexture}, 0);
            colorTexture = 0;
        }
        if (depthBuffer != 0) {
            GLES20.glDeleteRenderbuffers(1, new int[]{depthBuffer}, 0);
            depthBuffer = 0;
        }
    }
}
