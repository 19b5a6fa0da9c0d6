package com.duapps.screen.recorder.media.gl.drawer;

import java.nio.FloatBuffer;

/**
 * Draws a texture onto a quad with its own shader program. All calls need a current GL context.
 */
public interface GlDrawer {

    /**
     * Builds the shader program. Must run before the first draw.
     */
    void init();

    /**
     * Deletes the shader program.
     */
    void release();

    /**
     * Draws textureId over vertexCount vertices as a triangle strip.
     *
     * @param vertexBuffer     vertex positions
     * @param vertexStride     bytes from one vertex to the next
     * @param coordsPerVertex  position floats per vertex (2 or 3)
     * @param texBuffer        (s, t) texture coordinates, one pair per vertex
     * @param texStride        bytes from one pair to the next
     * @param projectionMatrix 4x4 projection applied to the positions
     * @param viewMatrix       4x4 view applied to the positions before the projection
     * @param texMatrix        4x4 transform of the texture coordinates, or null for none
     */
    void draw(int textureId, FloatBuffer vertexBuffer, int vertexStride, int coordsPerVertex, int vertexCount,
              FloatBuffer texBuffer, int texStride, float[] projectionMatrix, float[] viewMatrix,
              float[] texMatrix);
}
