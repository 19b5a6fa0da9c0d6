/*
 * Base class for one decoration's GL resources: a texture made by a subclass's renderToTexture, a
 * quad in the drawer's view coordinates, and a rotation matrix about the quad's centre. setConfig
 * must come first. prepare then builds all three, once per thread, tracked by a ThreadLocal flag.
 * The getters throw until prepare has run on the calling thread. release clears the flag and
 * deletes the texture, so the next prepare rebuilds everything.
 */
package com.duapps.screen.recorder.decoration.gl.target;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briromex.base.log.Logger;
import com.duapps.screen.recorder.gl.GlUtil;
import com.duapps.screen.recorder.codec.TimeRangeUtil;
import com.duapps.screen.recorder.encoder.CoordinateMapper;
import com.duapps.screen.recorder.media.video.effect.decoration.item.DecorationConfig;
import com.duapps.screen.recorder.utils.Size;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * 描述：贴图目标
 */
public abstract class DecorationTarget<T> {

    /**
     * Per thread: null means never prepared here, false means released, and true means ready.
     */
    private final ThreadLocal<Boolean> initialized = new ThreadLocal<>();

    /**
     * -12345 marks that no texture is held; deleteTexture skips the GL call in that case.
     */
    private int textureId = -12345;
    /**
     * Placeholder quad; updateVertices replaces it during prepare.
     */
    private float[] vertices = new float[]{
            0.7f, 0.9f, 0f, // top left
            0.7f, 0.8f, 0f, // bottom left,
            0.9f, 0.8f, 0f, // bottom right
            0.9f, 0.9f, 0f // top right
    };

    private FloatBuffer vertexBuffer;
    private final float[] transform = new float[16];

    protected DecorationConfig<T> config;

    DecorationTarget() {
    }

    /**
     * Shrinks a size to fit GL_MAX_TEXTURE_SIZE. Example: max 4096 with 6000x3000 gives min(0.683,
     * 1.365) = 0.683. Returns 1 when both sides fit or when the limit reads as 0.
     */
    static float fitScale(float width, float height) {
        IntBuffer buffer = IntBuffer.allocate(1);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buffer);
        int maxSize = buffer.get(0);
        Logger.i("zsn", "maxSize:" + maxSize + " deco size:" + width + "x" + height);
        if (maxSize > 0 && (width > maxSize || height > maxSize)) {
            return Math.min(1f * maxSize / width, 1f * maxSize / height);
        }
        return 1f;
    }

    /**
     * Pixel rectangle with y growing downward. With ratio set, the config values are fractions of
     * the surface: width 0.5 and centerX 0.5 on 1920 px give left 480 and right 1440.
     */
    static RectF computeBounds(DecorationConfig config, Size size) {
        float width = config.ratio ? config.width * size.getWidth() : config.width;
        float height = config.ratio ? config.height * size.getHeight() : config.height;
        float centerX = config.ratio ? config.centerX * size.getWidth() : config.centerX;
        float centerY = config.ratio ? config.centerY * size.getHeight() : config.centerY;

        RectF rect = new RectF();
        rect.left = centerX - width / 2;
        rect.right = centerX + width / 2;
        rect.top = centerY - height / 2;
        rect.bottom = centerY + height / 2;
        return rect;
    }

    /**
     * 计算不同投影坐标系下的文字的位置
     *
     * @param config            DecorationConfig
     * @param surfaceSize       实际画布大小
     * @param surfaceViewBounds 由画布宽高比构成的坐标系
     * @return 实际文字对应surfaceSize上的文字边缘坐标
     */
    private static RectF computeRotatedBounds(DecorationConfig config, Size surfaceSize,
                                              CoordinateMapper.CoordinatesF surfaceViewBounds) {
        PointF pivot; //中心点
        float width; //宽
        float height; //高

        if (config.ratio) {
            pivot = CoordinateMapper.mapPoint(config.centerX, config.centerY, surfaceViewBounds);
            width = CoordinateMapper.scaleX(config.width, surfaceViewBounds);
            height = CoordinateMapper.scaleY(config.height, surfaceViewBounds);
        } else {
            pivot = CoordinateMapper.mapPoint(config.centerX, config.centerY, surfaceSize, surfaceViewBounds);
            width = CoordinateMapper.scaleX(config.width, surfaceSize.getWidth(), surfaceViewBounds);
            height = CoordinateMapper.scaleY(config.height, surfaceSize.getHeight(), surfaceViewBounds);
        }
        // With the drawer's bounds (-r, r, -1, 1) both flags are true, so top = pivot.y + h/2 and
        // bottom = top - h, because y grows upward in view space.
        boolean xUp = surfaceViewBounds.left < surfaceViewBounds.right;
        boolean yRight = surfaceViewBounds.bottom < surfaceViewBounds.top;
        RectF rect = new RectF();
        rect.left = xUp ? pivot.x - width / 2 : pivot.x + width / 2;
        rect.top = yRight ? pivot.y + height / 2 : pivot.y - height / 2;
        rect.right = xUp ? rect.left + width : rect.left - width;
        rect.bottom = yRight ? rect.top - height : rect.top + height;
        Logger.i("zsn", "decoration gl " + rect.toString());
        return rect;
    }

    /**
     * Builds a new buffer each time; the corner order matches the drawer's index and
     * texture-coordinate buffers.
     */
    private void updateVertices(Size surfaceSize, CoordinateMapper.CoordinatesF surfaceViewBounds) {
        RectF rect = computeRotatedBounds(config, surfaceSize, surfaceViewBounds);
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        vertices = new float[]{
                left, top, 0, // top left
                left, bottom, 0, // bottom left,
                right, bottom, 0, // bottom right
                right, top, 0 // top right
        };

        vertexBuffer = GlUtil.createFloatBuffer(vertices);
    }

    private void deleteTexture() {
        if (textureId != -12345) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -12345;
        }
    }

    /**
     * Guards the getters: they need a config and some prepare on the current thread.
     */
    private void checkReady() {
        if (config == null) {
            throw new IllegalStateException("You should init DecorationTarget first");
        }
        if (initialized.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    /**
     * The centre comes from the top-left (0,1) and bottom-right (6,7) vertex coordinates.
     * Translate, rotate by config.rotation degrees about z, then translate back, which spins the
     * quad in place. A rotation of 0 leaves the identity.
     */
    private void updateTransform() {
        Matrix.setIdentityM(transform, 0);
        if (config.rotation != 0) {
            float centerX = (vertices[0] + vertices[6]) / 2;
            float centerY = (vertices[1] + vertices[7]) / 2;
            Matrix.translateM(transform, 0, centerX, centerY, 0);
            Matrix.rotateM(transform, 0, config.rotation, 0, 0, 1);
            Matrix.translateM(transform, 0, -centerX, -centerY, 0);
        }
    }

    /**
     * Sets the flag to false rather than clearing it; prepare treats false like null and rebuilds.
     */
    public void release() {
        initialized.set(false);
        deleteTexture();
    }

    public void setConfig(DecorationConfig<T> value) {
        if (value == null || value.src == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = value;
    }

    /**
     * The texture is rendered before the vertices because a text target writes its measured width
     * and height into config, and updateVertices then reads them. The surface size and bounds only
     * matter when the flag is not true.
     */
    public final void prepare(final Size surfaceSize, final CoordinateMapper.CoordinatesF surfaceViewBounds) {
        if (config == null) {
            throw new IllegalArgumentException("You should init DecorationTarget first");
        }

        if (initialized.get() == null || !initialized.get()) {
            deleteTexture();
            textureId = renderToTexture(surfaceSize)[0];
            updateVertices(surfaceSize, surfaceViewBounds);
            updateTransform();
            initialized.set(true);
        }

    }

    /**
     * A target with no config counts as expired.
     */
    public boolean isExpiredAt(long timeOrFrame) {
        return config == null || (TimeRangeUtil.isAboveUpperBound(timeOrFrame, config.range));
    }

    /**
     * Returns an array whose first element prepare takes as the texture id.
     */
    abstract int[] renderToTexture(Size surfaceSize);

    /**
     * Returns the internal buffer itself; the transform getter likewise returns the internal
     * matrix.
     */
    public FloatBuffer getVertexBuffer() {
        checkReady();
        return vertexBuffer;
    }

    public int getTextureId() {
        checkReady();
        return textureId;
    }

    public float[] getTransform() {
        checkReady();
        return transform;
    }

}
