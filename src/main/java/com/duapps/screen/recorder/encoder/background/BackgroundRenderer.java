/*
 * Draws a time-dependent background image as a full-screen textured quad with alpha blending. For
 * each timestamp, drawFrame asks the provider for a frame and gets a texture-backed target for it,
 * either from a small cache or from the factory. It prepares the target's texture at the current
 * output size and draws it. The target is then cached again, or released once its time range has
 * passed. The projection and view matrices stay identity, and the vertex and texture buffers are
 * static, so every renderer shares them.
 */
package com.duapps.screen.recorder.encoder.background;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.media.encoder.video.background.BackgroundFrame;
import com.duapps.screen.recorder.media.encoder.video.background.BackgroundProvider;
import com.duapps.screen.recorder.encoder.background.target.BackgroundTarget;
import com.duapps.screen.recorder.encoder.background.target.BackgroundTargetFactory;
import com.duapps.screen.recorder.gl.GlUtil;
import com.duapps.screen.recorder.media.gl.drawer.DefaultGlDrawer;
import com.duapps.screen.recorder.media.gl.drawer.GlDrawer;
import com.duapps.screen.recorder.utils.Size;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class BackgroundRenderer {
    //以OpenGL坐标系为基准
    private static final float[] VERTEX_COORDS = new float[]{
            -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f
    };
    //以Android坐标系为基准
    private static final float[] TEXTURE_COORDS = new float[]{
            0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };
    /**
     * The quad's corners run bottom-left, bottom-right, top-left, top-right over all of clip
     * space; the texture coordinates put t=1 at the bottom vertices because Android images have
     * their origin at the top left, which keeps the image upright.
     */
    private static FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(VERTEX_COORDS);
    private static final FloatBuffer textureBuffer = GlUtil.createFloatBuffer(TEXTURE_COORDS);

    private float[] projectionMatrix = new float[16];
    private float[] viewMatrix = new float[16];

    private GlDrawer drawer;
    private BackgroundProvider provider;

    private final TargetCache cache = new TargetCache();

    private Size size = new Size(0, 0);

    public BackgroundRenderer(BackgroundProvider provider) {
        drawer = new DefaultGlDrawer();
        this.provider = provider;
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
    }

    private void replaceDrawer(GlDrawer newDrawer) {
        drawer.release();
        newDrawer.init();
        drawer = newDrawer;
    }

    /**
     * Returns 0 after drawing, -1 if the frame is disabled, -2 if the provider has no frame and -3
     * if no target can be made for it.
     */
    public int drawFrame(long timeUs) {
        BackgroundFrame toDraw = provider.getFrame(timeUs);

        if (toDraw != null) {
            if (toDraw.disabled) {
                return -1;
            }

            // Background frames are always drawn with the default drawer, so any other drawer set
            // through setDrawer is released and replaced here.
            if (drawer instanceof DefaultGlDrawer) {
                //Do nothing
            } else {
                replaceDrawer(new DefaultGlDrawer());
            }
            // The target is removed from the cache while in use and put back below, so it is held
            // by either this call or the cache.
            BackgroundTarget target = cache.obtainTarget(toDraw);

            if (target == null) {
                Logger.d("renderer", "No BackgroundTarget found");
                return -3;
            }

            // Creates the texture only on the first prepare on this thread or after a release,
            // using the size last given to setSize (0 x 0 until then).
            target.prepare(size);

            // Standard alpha blending lets transparent parts of the background show what lies
            // behind them; blending is switched off again right after the draw.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // 12 vertex floats at 3 per vertex give 4 vertices, matched by 8 texture floats at 2
            // per vertex.
            drawer.draw(target.getTextureId(), vertexBuffer, 12, 3/*coord per vertex: x,y,z*/,
                    4, textureBuffer, 8,
                    projectionMatrix, viewMatrix, null);
            GLES20.glDisable(GLES20.GL_BLEND);

            // An expired target frees its texture now; any other target stays cached for the next
            // timestamp.
            if (target.isExpiredAt(timeUs)) {
                target.release();
            } else {
                cache.cacheTarget(toDraw, target);
            }

        } else {
            return -2;
        }
        return 0;
    }

    /**
     * Swaps in a drawer without initialising or releasing either one; the previous drawer is
     * returned to the caller.
     */
    public GlDrawer setDrawer(GlDrawer drawer) {
        GlDrawer old = this.drawer;
        this.drawer = drawer;
        return old;
    }

    public void release() {
        drawer.release();
        cache.releaseAll();
    }

    /**
     * Rejects non-positive sizes, then initialises the current drawer.
     */
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        size.setWidth(width);
        size.setHeight(height);
        drawer.init();
    }

    /**
     * Draws any texture with the shared quad, passing texMatrix where drawFrame passes the view
     * matrix.
     */
    public void drawTexture(int texture, float[] texMatrix) {
        drawer.draw(texture, vertexBuffer, 12, 3/*coord per vertex: x,y,z*/,
                4, textureBuffer, 8,
                projectionMatrix, texMatrix, null);
    }

    /**
     * Changes the static texture buffer, so the flip affects every renderer.
     */
    public void setVerticalFlip(boolean flip) {
        GlUtil.flipTexCoords(textureBuffer, flip);
    }

    /**
     * Maps each frame to its target through the frame's equals and hashCode; every method
     * synchronizes on the cache.
     */
    private class TargetCache {
        private final Map<BackgroundFrame, BackgroundTarget> targets = new HashMap<>();

        synchronized BackgroundTarget obtainTarget(BackgroundFrame frame) {
            BackgroundTarget target = targets.remove(frame);
            return target == null ? BackgroundTargetFactory.create(frame) : target;
        }

        synchronized void releaseAll() {
            for (Map.Entry<BackgroundFrame, BackgroundTarget> entry : targets.entrySet()) {
                final BackgroundTarget target = entry.getValue();
                if (target != null) {
                    target.release();
                }
            }
            targets.clear();
        }

        synchronized void cacheTarget(BackgroundFrame frame, BackgroundTarget target) {
            targets.put(frame, target);
        }
    }
}
