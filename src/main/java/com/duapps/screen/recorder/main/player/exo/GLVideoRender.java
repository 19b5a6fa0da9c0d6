/*
 * Draws decoded video frames from a SurfaceTexture onto a GLSurfaceView, fitted into the view or
 * cropped to part of the frame. onSurfaceCreated builds the FrameRenderer and its SurfaceTexture,
 * then hands the listener a Surface wrapping that texture for the producer to draw into. Each new
 * frame reaches the listener through onReady so it can ask for a redraw. View size, video size,
 * rotation and crop all feed updateViewport, whose viewport and cropRect fields onDrawFrame reads
 * on the GL thread. The viewport stays empty until both the view size and the video size are
 * positive.
 */
package com.duapps.screen.recorder.main.player.exo;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.codec.ScaleTypeUtil;
import com.duapps.screen.recorder.gl.FrameRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLVideoRender implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {
    private FrameRenderer textureHolder;
    private SurfaceTexture surfaceTexture;
    private SurfaceListener listener;
    /**
     * Sizes stay -1 until onSurfaceChanged and setVideoSize report them, and updateViewport
     * returns early while any of them is not positive.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Area in view pixels, with a top-left origin, that the whole frame is stretched into; with a
     * crop it can reach past the view edges so that only the crop region falls inside the scissor
     * box.
     */
    private Rect viewport = new Rect();
    private int rotation = 0;
    private ScaleTypeUtil.ScaleType scaleType = ScaleTypeUtil.ScaleType.FIT_XY;
    /**
     * Crop region in video pixels, on the same axes as the rotation-adjusted video size; null or
     * zero-sized means no crop.
     */
    private RectF sourceRect;
    /**
     * Where the crop region lands in the view, also used as the scissor box; null when not
     * cropping.
     */
    private Rect cropRect;

    public interface SurfaceListener {
        void onSurfaceReady(Surface surface);

        void onReady();
    }

    GLVideoRender(SurfaceListener listener) {
        this.listener = listener;
    }

    private void updateViewport() {
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int videoW;
        int videoH;
        // 90 and 270 give an odd quotient, so width and height swap; for example, 1920x1080 at 90
        // is laid out as 1080x1920.
        boolean isRotate = ((rotation / 90) % 2) != 0;
        videoW = isRotate ? videoHeight : videoWidth;
        videoH = isRotate ? videoWidth : videoHeight;
        if (sourceRect == null || !(sourceRect.width() > 0) || !(sourceRect.height() > 0)) {
            cropRect = null;
            viewport = ScaleTypeUtil.computeScaledRect(viewWidth, viewHeight,
                    videoW, videoH, scaleType);
            return;
        }
        //crop
        int cropWidth = (int) sourceRect.width();
        int cropHeight = (int) sourceRect.height();
        // With a crop, the crop region rather than the whole frame is fitted into the view by the
        // scale type.
        Rect cropPlacement = ScaleTypeUtil.computeScaledRect(viewWidth, viewHeight,
                cropWidth, cropHeight, scaleType);
        cropRect = cropPlacement;
        Logger.log("GLVideoRender", "video crop rect:" + cropRect.toString());
        // Source-to-view scale; the full frame is stretched by the same factor and shifted so the
        // crop's corner meets cropPlacement. Example: a 400-wide crop starting at x=100, placed
        // 200 wide at left 300, gives kx=0.5 and left=300-50=250; an 800-wide frame then ends at
        // right=250+400=650.
        float kx = cropPlacement.width() * 1.0f / sourceRect.width();
        float ky = cropPlacement.height() * 1.0f / sourceRect.height();
        viewport.left = (int) (cropPlacement.left - sourceRect.left * kx);
        viewport.right = (int) (viewport.left + videoW * kx);
        viewport.top = (int) (cropPlacement.top - sourceRect.top * ky);
        viewport.bottom = (int) (viewport.top + videoH * ky);
    }

    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (textureHolder != null) {
            textureHolder.release();
        }
    }

    public void setRotation(int angle) {
        // Accepts only right angles. The renderer turns by the difference from the current angle,
        // so going from 270 to 0 passes -270.
        if (angle != 0 && angle != 90 && angle != 180 && angle != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + angle);
        }
        // Before onSurfaceCreated there is no renderer, so the call returns without recording the
        // angle.
        if (textureHolder == null || angle == rotation) {
            return;
        }
        int delta = angle - rotation;
        textureHolder.rotate(delta);
        rotation = angle;
        updateViewport();

        // Asks the listener for a redraw so the change shows without waiting for the next decoded
        // frame.
        onFrameAvailable(surfaceTexture);
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        updateViewport();
    }

    public void setCropRect(RectF rect) {
        // Acts only when the crop really changes, including a switch to or from null.
        if ((rect == null && sourceRect != null) || (rect != null && !rect.equals(sourceRect))) {
            this.sourceRect = rect;
            updateViewport();

            onFrameAvailable(surfaceTexture);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture != null) {
            // Latches the newest frame into the external texture; this has to run on the GL thread
            // that owns it.
            surfaceTexture.updateTexImage();

            // GL's y axis starts at the bottom, so the top-left Rect is flipped: with viewHeight
            // 500, top 50 and height 400, the lower edge sits at y=50.
            GLES20.glViewport(viewport.left, viewHeight - viewport.top - viewport.height(),
                    viewport.width(), viewport.height());
            if (cropRect != null) {
                // The viewport may cover more than the crop area, so scissoring clips drawing to
                // cropRect.
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                GLES20.glScissor(cropRect.left, viewHeight - cropRect.top - cropRect.height(),
                        cropRect.width(), cropRect.height());
            }
            // A drawing failure is logged here instead of escaping onDrawFrame.
            try {
                textureHolder.drawFrame(surfaceTexture);
            } catch (Exception e) {
                Logger.log("GLVideoRender", "drawFrame error: " + e);
            }
            // Scissor and viewport are reset so any later drawing starts from the full view.
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
        }
    }

    @Override
    synchronized public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (listener != null) {
            listener.onReady();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.log("GLVideoRender", "onSurfaceChanged " + width + " " + height);
        viewWidth = width;
        viewHeight = height;
        updateViewport();
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.log("GLVideoRender", "onSurfaceCreated");
        textureHolder = new FrameRenderer();
        textureHolder.init();
        // The SurfaceTexture is bound to the renderer's texture id, so frames written to the
        // Surface end up in the texture that drawFrame reads.
        surfaceTexture = new SurfaceTexture(textureHolder.getTextureId());
        surfaceTexture.setOnFrameAvailableListener(this);
        if (listener != null) {
            listener.onSurfaceReady(new Surface(surfaceTexture));
        }
    }

}
