package com.duapps.screen.recorder.gl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.util.gl.egl.EglConfig;
import com.duapps.gifmaker.util.gl.egl.EglCore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An offscreen target for a video decoder. It owns an EGL pbuffer context of the output size, an
 * external texture with its SurfaceTexture, and the Surface the decoder renders into. Each frame
 * that arrives is drawn into the pbuffer and read back as a bitmap.
 * <p>
 * The constructor makes the EGL context current on the calling thread; every other call except
 * {@link #getSurface()} must come from that same thread.
 */
public class OutputSurface implements com.duapps.screen.recorder.media.render.FrameRenderer,
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "OutputSurface";

    /**
     * How long getBitmap waits for the decoder's frame before giving up.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    protected final int width;
    protected final int height;

    private EglCore egl;

    protected FrameRenderer drawer;
    protected SurfaceTexture surfaceTexture;
    private Surface surface;

    private final Object frameLock = new Object();
    private boolean frameAvailable;

    /**
     * When set, the picture is drawn upside down, so that the bottom-up rows of glReadPixels
     * come out as an upright bitmap.
     */
    private boolean flipped;
    private final float[] texMatrix = new float[16];
    private final float[] drawMatrix = new float[16];
    private ByteBuffer pixelBuffer;

    /**
     * Sets up EGL, the texture and the surface on the calling thread.
     *
     * @throws RuntimeException when EGL cannot be set up
     */
    public OutputSurface(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " or height " + height + " <= 0");
        }
        this.width = width;
        this.height = height;
        egl = EglCore.create(null, EglConfig.OFFSCREEN);
        egl.createOffscreenSurface(width, height);
        if (!egl.makeCurrent()) {
            throw new RuntimeException("eglMakeCurrent failed");
        }

        drawer = new FrameRenderer();
        drawer.init();
        surfaceTexture = new SurfaceTexture(drawer.getTextureId());
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits up to FRAME_TIMEOUT_MS for a new frame, then latches it into the texture. Returns
     * false when none came.
     */
    private boolean awaitNewImage() {
        synchronized (frameLock) {
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    Logger.warn(TAG, "frame wait timed out");
                    return false;
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
        return true;
    }

    /**
     * The texture transform for this frame: the SurfaceTexture's own matrix, then the flip.
     */
    protected float[] computeTexMatrix() {
        surfaceTexture.getTransformMatrix(texMatrix);
        if (!flipped) {
            return texMatrix;
        }
        float[] flip = new float[16];
        Matrix.setIdentityM(flip, 0);
        Matrix.translateM(flip, 0, 0f, 1f, 0f);
        Matrix.scaleM(flip, 0, 1f, -1f, 1f);
        Matrix.multiplyMM(drawMatrix, 0, texMatrix, 0, flip, 0);
        return drawMatrix;
    }

    /**
     * Draws the latched frame over the whole pbuffer. Subclasses place, crop or overlay it.
     */
    protected void drawImage(long ptsUs) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawer.drawTexture(drawer.getTextureId(), computeTexMatrix());
    }

    /**
     * Waits for the decoder's next frame, draws it for ptsUs and returns the pixels as a new
     * width x height bitmap (rows bottom-up unless flipped). Returns null when no frame came.
     */
    @Override
    public Bitmap getBitmap(long ptsUs) {
        if (!awaitNewImage()) {
            return null;
        }
        drawImage(ptsUs);
        pixelBuffer.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        pixelBuffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixelBuffer);
        return bitmap;
    }

    /**
     * The bitmap of the next frame the decoder renders, with no time-bound overlays.
     */
    public Bitmap getLatestBitmap() {
        return getBitmap(-1);
    }

    /**
     * Frees the surface, the texture and the EGL objects.
     */
    @Override
    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (egl != null) {
            egl.release();
            egl = null;
        }
    }
}
