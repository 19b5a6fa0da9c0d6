package com.duapps.screen.recorder.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Draws an external-OES texture (the kind a SurfaceTexture fills with camera or decoder frames) as
 * a quad over the whole viewport. init() must run on a thread with a current GL context, and
 * every other call on that same thread.
 */
public class FrameRenderer {

    /** Places the quad by uMVPMatrix and its texture coordinates by uTexMatrix; DefaultGlDrawer shares it. */
    public static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    /**
     * A full-viewport quad as a triangle strip: bottom left, bottom right, top left, top right.
     */
    private static final float[] VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Texture coordinates for the same four corners.
     */
    private static final float[] TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(TEX_COORDS);

    /**
     * Turns the quad; rotate() adds to it.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] texMatrix = new float[16];

    private int program;
    private int textureId = -1;
    private int positionLocation;
    private int texCoordLocation;
    private int mvpMatrixLocation;
    private int texMatrixLocation;

    public FrameRenderer() {
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Builds the shader program and the OES texture that {@link #getTextureId()} returns.
     */
    public void init() {
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        textureId = GlUtil.createExternalTexture();
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Turns the drawn picture by deltaDeg more degrees about the viewport centre.
     */
    public void rotate(int deltaDeg) {
        Matrix.rotateM(mvpMatrix, 0, deltaDeg, 0f, 0f, 1f);
    }

    /**
     * Draws the latest image of surfaceTexture with its own transform. The caller runs
     * updateTexImage first.
     */
    public void drawFrame(SurfaceTexture surfaceTexture) {
        surfaceTexture.getTransformMatrix(texMatrix);
        drawTexture(textureId, texMatrix);
    }

    /**
     * Draws the OES texture with the given 4x4 texture transform over the current viewport.
     */
    public void drawTexture(int texture, float[] textureMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, textureMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Deletes the program and the texture. The renderer cannot draw afterwards.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }
}
