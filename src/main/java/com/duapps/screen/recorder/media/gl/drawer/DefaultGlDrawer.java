package com.duapps.screen.recorder.media.gl.drawer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.duapps.screen.recorder.gl.FrameRenderer;
import com.duapps.screen.recorder.gl.GlUtil;

import java.nio.FloatBuffer;

/**
 * The plain {@link GlDrawer}: draws a GL_TEXTURE_2D as it is, placed by the projection and view
 * matrices.
 */
public class DefaultGlDrawer implements GlDrawer {

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int mvpMatrixLocation;
    private int texMatrixLocation;

    private final float[] mvpMatrix = new float[16];
    private final float[] identity = new float[16];

    public DefaultGlDrawer() {
        Matrix.setIdentityM(identity, 0);
    }

    @Override
    public void init() {
        if (program != 0) {
            return;
        }
        program = GlUtil.createProgram(FrameRenderer.VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    @Override
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    @Override
    public void draw(int textureId, FloatBuffer vertexBuffer, int vertexStride, int coordsPerVertex, int vertexCount,
                     FloatBuffer texBuffer, int texStride, float[] projectionMatrix, float[] viewMatrix,
                     float[] texMatrix) {
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix == null ? identity : texMatrix, 0);

        vertexBuffer.position(0);
        texBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
