package com.duapps.screen.recorder.media.gl.surface;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.duapps.screen.recorder.codec.ScaleTypeUtil;
import com.duapps.screen.recorder.decoration.gl.DecorationDrawer;
import com.duapps.screen.recorder.decoration.timeline.DecorationTimeline;
import com.duapps.screen.recorder.gl.OutputSurface;

/**
 * An {@link OutputSurface} that fits the decoded video of srcWidth x srcHeight into the output
 * size by a scale type, and can crop it, turn it and burn the decorations of a timeline into each
 * frame. Like OutputSurface, it is created and used on one thread.
 */
public class SurfaceRenderer extends OutputSurface {
    private final int srcWidth;
    private final int srcHeight;
    /**
     * When set, the output is cleared to black before each frame, so the bars a fitting scale type
     * leaves hold no stale pixels.
     */
    private final boolean clearBackground;

    private ScaleTypeUtil.ScaleType scaleType = ScaleTypeUtil.ScaleType.FIT_XY;
    private int rotation = 0;
    /**
     * The part of the video to show, in fractions of its width and height with a top-left origin;
     * null shows all of it.
     */
    private RectF cropRect;

    private DecorationTimeline timeline;
    private DecorationDrawer decorationDrawer;

    private final float[] cropMatrix = new float[16];
    private final float[] finalMatrix = new float[16];

    public SurfaceRenderer(int width, int height, int srcWidth, int srcHeight, boolean clearBackground) {
        super(width, height);
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.clearBackground = clearBackground;
    }

    public void setScaleType(ScaleTypeUtil.ScaleType scaleType) {
        this.scaleType = scaleType == null ? ScaleTypeUtil.ScaleType.FIT_XY : scaleType;
    }

    /**
     * Turns the video by degrees (0, 90, 180 or 270) from its decoded orientation.
     */
    public void setRotation(int degrees) {
        if (degrees == rotation) {
            return;
        }
        drawer.rotate(degrees - rotation);
        rotation = degrees;
    }

    /**
     * @param rect       the part of the video to keep; null keeps all of it
     * @param normalized true when rect is in fractions (0..1) of the video size, false when in
     *                   video pixels
     */
    public void setCropRect(RectF rect, boolean normalized) {
        if (rect == null) {
            cropRect = null;
            return;
        }
        cropRect = normalized ? new RectF(rect) : new RectF(rect.left / srcWidth, rect.top / srcHeight,
                rect.right / srcWidth, rect.bottom / srcHeight);
    }

    /**
     * Burns the timeline's decorations into each frame, at the frame's presentation time. A null
     * timeline burns none.
     */
    public void setFilter(DecorationTimeline timeline) {
        this.timeline = timeline;
    }

    /**
     * The size of the picture being placed: the cropped part of the video, turned.
     */
    private int[] placedSize() {
        float w = srcWidth;
        float h = srcHeight;
        if (cropRect != null) {
            w *= cropRect.width();
            h *= cropRect.height();
        }
        boolean sideways = (rotation / 90) % 2 != 0;
        return sideways ? new int[]{(int) h, (int) w} : new int[]{(int) w, (int) h};
    }

    @Override
    protected void drawImage(long ptsUs) {
        GLES20.glViewport(0, 0, width, height);
        if (clearBackground) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        int[] placed = placedSize();
        Rect viewport = ScaleTypeUtil.computeScaledRect(width, height, placed[0], placed[1], scaleType);
        // The rect has a top-left origin; GL counts y from the bottom.
        GLES20.glViewport(viewport.left, height - viewport.bottom, viewport.width(), viewport.height());

        float[] texMatrix = computeTexMatrix();
        if (cropRect != null) {
            // Texture coordinates count t from the bottom, so the crop's bottom edge is 1 - bottom.
            Matrix.setIdentityM(cropMatrix, 0);
            Matrix.translateM(cropMatrix, 0, cropRect.left, 1f - cropRect.bottom, 0f);
            Matrix.scaleM(cropMatrix, 0, cropRect.width(), cropRect.height(), 1f);
            Matrix.multiplyMM(finalMatrix, 0, texMatrix, 0, cropMatrix, 0);
            texMatrix = finalMatrix;
        }
        drawer.drawTexture(drawer.getTextureId(), texMatrix);

        GLES20.glViewport(0, 0, width, height);
        if (timeline != null && ptsUs >= 0) {
            if (decorationDrawer == null) {
                decorationDrawer = new DecorationDrawer(timeline);
                decorationDrawer.setSize(width, height);
            }
            decorationDrawer.draw(ptsUs);
        }
    }

    @Override
    public void release() {
        if (decorationDrawer != null) {
            decorationDrawer.release();
            decorationDrawer = null;
        }
        super.release();
    }
}
