package com.duapps.screen.recorder.gl;

import android.opengl.Matrix;

/**
 * Matrix helpers for texture transforms.
 */
public class MatrixUtil {

    /**
     * Returns a new 4x4 texture matrix: texMatrix followed by a turn of rotationDeg degrees about
     * the texture centre (0.5, 0.5). texMatrix itself is not changed.
     */
    public static float[] rotateAndCenter(float[] texMatrix, int rotationDeg) {
        float[] rotation = new float[16];
        Matrix.setIdentityM(rotation, 0);
        Matrix.translateM(rotation, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(rotation, 0, rotationDeg, 0f, 0f, 1f);
        Matrix.translateM(rotation, 0, -0.5f, -0.5f, 0f);
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, texMatrix, 0, rotation, 0);
        return result;
    }
}
