/*
 * Draws the timeline's active decorations as textured quads over the current GL surface, using
 * alpha blending. setSize must run first on the thread that owns the GL context. It builds the
 * shader program and an aspect-corrected projection. draw then asks the timeline for the items
 * active at a time or frame index and passes each one to drawItem. Each item's DecorationTarget is
 * taken from a cache keyed by its config, or created by TargetFactory if none is cached. After
 * drawing, a target is put back unless its range has passed, in which case it is released. release
 * deletes the program and every cached target.
 */
package com.duapps.screen.recorder.decoration.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.gl.GlUtil;
import com.duapps.screen.recorder.encoder.CoordinateMapper;
import com.duapps.screen.recorder.decoration.timeline.DecorationTimeline;
import com.duapps.screen.recorder.decoration.gl.target.DecorationTarget;
import com.duapps.screen.recorder.decoration.gl.target.TargetFactory;
import com.duapps.screen.recorder.media.video.effect.decoration.item.DecorationConfig;
import com.duapps.screen.recorder.utils.Size;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DecorationDrawer {
    private static final String TAG = DecorationDrawer.class.getSimpleName();

    /**
     * -1 means no program is built; drawItem throws while it holds that value.
     */
    private int program = -1;
    /**
     * Holds whatever program was current before an item is drawn, so restoreProgram can leave the
     * caller's GL state as it found it.
     */
    private IntBuffer savedProgram = IntBuffer.allocate(1);
    private int positionLocation;
    private int texCoordLocation;
    private int samplerLocation;
    private int mvpLocation;
    private Size surfaceSize = new Size(0, 0);
    /**
     * The x range is rewritten to ±aspect ratio by updateProjection, while y stays -1..1; targets
     * map their config coordinates into these bounds.
     */
    private CoordinateMapper.CoordinatesF viewBounds = new CoordinateMapper.CoordinatesF(-1f, 1f, -1f, 1f);
    /**
     * One (u,v) pair per quad corner, matching the order of the target's vertices: top left,
     * bottom left, bottom right, top right. setFlipped rewrites the buffer built from these
     * values.
     */
    private float[] texCoords = new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f,};
    private final FloatBuffer texCoordBuffer = GlUtil.createFloatBuffer(texCoords);
    /**
     * Two triangles, 0-1-2 and 2-3-0, that together cover the four-corner quad.
     */
    private short[] indices = new short[]{0, 1, 2, 2, 3, 0};
    private final ShortBuffer indexBuffer = GlUtil.createShortBuffer(indices);
    /**
     * Projection times view, built once per setSize; mvpMatrix is this times the target's
     * transform, recomputed for each item.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private final TargetCache targetCache = new TargetCache();
    private DecorationTimeline timeline;

    public DecorationDrawer(DecorationTimeline timeline) {
        this.timeline = timeline;
    }

    /**
     * Compiles one shader; on failure it deletes the shader and throws with the GL info log.
     */
    private static int compileShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("Error create shader.");
        }
        int[] compiled = new int[1];
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Error compile shader: " + log);
        }
        return shader;
    }

    /**
     * Links the two shaders; after a successful link the shaders are only flagged for deletion, so
     * GL frees them together with the program.
     */
    private int createProgram(String vss, String fss) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vss);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fss);
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("Error create mProgram.");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Error linking mProgram: " + log);
        }
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * Draws one config: gets a target, prepares it, builds its MVP, binds its texture, draws the
     * quad, restores the caller's program, then either releases the target or returns it to the
     * cache.
     */
    private void drawItem(long currentTsOrFrameIndex, DecorationConfig config) {
        if (program == -1) {
            throw new IllegalStateException("You should init DecorationDrawer first");
        }

        // obtainTarget removes the entry from the cache, so the caller owns the target until it is
        // stored again below.
        final DecorationTarget target = targetCache.obtainTarget(config);

        if (target == null) {
            Logger.d(TAG, "No DecorationTarget found");
            return;
        }

        // prepare does real work only on a target's first use on this thread, or after a release;
        // later calls keep the geometry from that first call.
        target.prepare(surfaceSize, viewBounds);

        final FloatBuffer vertexBuffer = target.getVertexBuffer();
        final int textureId = target.getTextureId();
        final float[] transform = target.getTransform();

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, transform, 0);

        useOwnProgram();

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // The sampler reads texture unit 0; glBindTexture binds to whichever unit is currently
        // active.
        GLES20.glUniform1i(samplerLocation, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        vertexBuffer.position(0);
        // Stride 12 bytes = 3 floats (x,y,z) per vertex; the texture-coordinate stride below, 8
        // bytes, is 2 floats.
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        vertexBuffer.position(3);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);

        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        restoreProgram();

        // Expired means the current value is past the upper bound of the config's range; such a
        // target frees its texture instead of being cached again.
        if (target.isExpiredAt(currentTsOrFrameIndex)) {
            target.release();
        } else {
            targetCache.store(config, target);
        }
    }

    /**
     * The vertex shader transforms each position by u_MVPMatrix and passes the texture coordinate
     * through; the fragment shader outputs the texture colour unchanged. The locations are stored
     * for drawItem.
     */
    private void initProgram() {
        String vss = "uniform mat4 u_MVPMatrix; \n"
                + " \n"
                + "attribute vec4 a_position; \n"
                + "attribute vec2 a_texCoord; \n"
                + "varying vec2 v_texCoord; \n"
                + "void main() \n"
                + "{ \n"
                + "gl_Position = u_MVPMatrix * a_position; \n"
                + "v_texCoord = a_texCoord; \n"
                + "} ";
        String fss = "precision lowp float; \n"
                + " \n"
                + "varying vec2 v_texCoord; \n"
                + "uniform sampler2D u_samplerTexture; \n"
                + "void main() \n"
                + "{ \n"
                + "gl_FragColor = texture2D(u_samplerTexture, v_texCoord); \n"
                + "} ";
        program = createProgram(vss, fss);

        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
        samplerLocation = GLES20.glGetUniformLocation(program, "u_samplerTexture");
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
    }

    /**
     * Example for 1920x1080: ratio ≈ 1.778, frustum x ±1.778, y ±1, near 3, far 7. The eye sits at
     * z=3.001, so the z=0 plane is visible at about ±1.778 by ±1, which matches viewBounds.
     */
    private void updateProjection(int surfaceWidth, int surfaceHeight) {
        float ratio = (float) surfaceWidth / surfaceHeight;
        viewBounds.left = -ratio;
        viewBounds.right = ratio;
        float[] projection = new float[16];
        float[] view = new float[16];
        Matrix.frustumM(projection, 0, -ratio, ratio, -1f, 1f, 3f, 7f);
        Matrix.setLookAtM(view, 0, 0f, 0f, 3.001f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        Matrix.multiplyMM(projectionMatrix, 0, projection, 0, view, 0);
        Logger.i(TAG, "new " + viewBounds.toString());
    }

    private void useOwnProgram() {
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, savedProgram);
        GLES20.glUseProgram(program);
    }

    private void restoreProgram() {
        GLES20.glUseProgram(savedProgram.get(0));
    }

    /**
     * After this, any draw that finds active items throws until setSize builds a new program.
     */
    public void release() {
        GLES20.glDeleteProgram(program);
        program = -1;

        targetCache.releaseAll();
    }

    /**
     * Rejects non-positive sizes, which also keeps updateProjection from dividing by zero. Each
     * call rebuilds the program, but already prepared targets keep the vertices they computed
     * earlier.
     */
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        surfaceSize.setWidth(width);
        surfaceSize.setHeight(height);
        if (program != -1) {
            GLES20.glDeleteProgram(program);
        }
        initProgram();
        updateProjection(width, height);
    }

    /**
     * A null or empty list means no GL calls at all. Otherwise blending uses source-alpha-over for
     * every item and is switched off afterwards.
     */
    public void draw(long currentTsOrFrameIndex) {
        List<DecorationConfig> activeItems = timeline.getActiveItems(currentTsOrFrameIndex);
        if (activeItems == null || activeItems.isEmpty()) {
            return;
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (DecorationConfig item : activeItems) {
            drawItem(currentTsOrFrameIndex, item);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Changes the buffer shared by all items, so it affects every later draw.
     */
    public void setFlipped(boolean flipped) {
        GlUtil.flipTexCoords(texCoordBuffer, flipped);
    }

    /**
     * Synchronized map from config, using its equals and hashCode, to a prepared target; obtain,
     * store and releaseAll may be called from different threads.
     */
    private class TargetCache {
        private final Map<DecorationConfig, DecorationTarget> targets = new HashMap<>();

        synchronized DecorationTarget obtainTarget(DecorationConfig config) {
            DecorationTarget target = targets.remove(config);
            if (target == null) {
                target = TargetFactory.create(config);
            }
            return target;
        }

        /**
         * Releases every stored target, then empties the map.
         */
        synchronized void releaseAll() {
            Iterator<Map.Entry<DecorationConfig, DecorationTarget>> it = targets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<DecorationConfig, DecorationTarget> e = it.next();
                DecorationTarget target = e.getValue();
                if (target != null) {
                    target.release();
                }
            }
            targets.clear();
        }

        synchronized void store(DecorationConfig config, DecorationTarget target) {
            targets.put(config, target);
        }
    }

}
