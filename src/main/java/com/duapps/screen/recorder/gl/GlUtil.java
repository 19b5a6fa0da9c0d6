package com.duapps.screen.recorder.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.briromex.base.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * GLES20 helpers shared by the drawers: direct buffers, shader programs and textures. Every call
 * that touches GL needs a current context on the calling thread.
 */
public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * Size of a float in bytes, used to allocate direct buffers.
     */
    private static final int SIZEOF_FLOAT = 4;
    private static final int SIZEOF_SHORT = 2;

    /**
     * Returns a direct, native-order buffer holding coords, positioned at 0.
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * SIZEOF_FLOAT);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    /**
     * Returns a direct, native-order buffer holding values, positioned at 0.
     */
    public static ShortBuffer createShortBuffer(short[] values) {
        ByteBuffer bb = ByteBuffer.allocateDirect(values.length * SIZEOF_SHORT);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer sb = bb.asShortBuffer();
        sb.put(values);
        sb.position(0);
        return sb;
    }

    /**
     * Turns (s, t) texture coordinates upside down in place: every t becomes 1 - t. The buffer
     * holds pairs, so the odd indices are the t values. Flipping only happens when flipped is
     * true; a false call leaves the buffer as it is.
     */
    public static void flipTexCoords(FloatBuffer texCoords, boolean flipped) {
        if (!flipped) {
            return;
        }
        for (int i = 1; i < texCoords.capacity(); i += 2) {
            texCoords.put(i, 1.0f - texCoords.get(i));
        }
        texCoords.position(0);
    }

    /**
     * Uploads bitmap into a new GL_TEXTURE_2D and returns its id. The bitmap is left as it is.
     */
    public static int loadBitmapTexture(Bitmap bitmap) {
        return loadBitmapTextureAndRecycle(bitmap, false);
    }

    /**
     * Uploads bitmap into a new GL_TEXTURE_2D with linear filtering and edge clamping, and
     * recycles it afterwards when recycle is true.
     */
    public static int loadBitmapTextureAndRecycle(Bitmap bitmap, boolean recycle) {
        int texture = createTextureObject(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("texImage2D");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return texture;
    }

    /**
     * The same as {@link #loadBitmapTextureAndRecycle(Bitmap, boolean)}.
     */
    public static int createTexture(Bitmap bitmap, boolean recycle) {
        return loadBitmapTextureAndRecycle(bitmap, recycle);
    }

    /**
     * Makes a texture of the given target (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES), bound, with
     * linear filtering and edge clamping, and returns its id.
     */
    public static int createTextureObject(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
        return textures[0];
    }

    /**
     * Makes an external-OES texture, the kind a SurfaceTexture writes decoder or camera frames
     * into.
     */
    public static int createExternalTexture() {
        return createTextureObject(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * Compiles and links a program from the two shader sources and returns its id, or 0 when a
     * step fails (the failure is logged).
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            Logger.e(TAG, "Could not create program");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Logger.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // The linked program keeps what it needs, so the shader objects can go.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * Compiles one shader and returns its id, or 0 when compiling fails.
     */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Logger.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Logs the pending GL error, if any, with the name of the operation that caused it.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logger.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
