/*
 * Maps points given in texture pixels, or as 0..1 fractions, onto a target rectangle in OpenGL
 * coordinates whose axes may run in either direction. The scale methods turn a position into a
 * distance along the rectangle by multiplying its fraction by the absolute width or height of the
 * bounds. The map methods then add that distance to, or subtract it from, the left or top edge,
 * depending on which way the bounds run. CoordinatesF holds the four edges, and mapPoint combines
 * one X and one Y mapping into a PointF.
 */
package com.duapps.screen.recorder.encoder;

import android.graphics.PointF;

import com.duapps.screen.recorder.utils.Size;

public class CoordinateMapper {
    private static final CoordinatesF DEFAULT_BOUNDS = new CoordinatesF(-1.0F, 1.0F, -1.0F, 1.0F);

    /**
     * 返回X轴上的OpenGL坐标系下的坐标值
     *
     * @param x             该点在可复用的屏幕图片纹理上的X轴坐标
     * @param textureWidth  纹理的实际宽度
     * @param mappedBounds  坐标点X轴需要映射到的范围值
     */
    public static float mapX(float x, int textureWidth, CoordinatesF mappedBounds) {
        float dx;

        // When left < right the X axis grows rightwards, so the offset is added; otherwise it is
        // subtracted from left. Example: x=540 with width 1080 and bounds -1..1 gives scaleX
        // 2*0.5=1 and result 0, while with left 1 and right -1 the point x=0 maps to 1.
        if (mappedBounds.left < mappedBounds.right) {
            dx = scaleX(x, textureWidth, mappedBounds);
            return mappedBounds.left + dx;
        } else {
            dx = scaleX(x, textureWidth, mappedBounds);
            return mappedBounds.left - dx;
        }
    }

    /**
     * 返回X轴上的OpenGL坐标系下的坐标值
     *
     * @param normalizedX   该点在根据纹理宽度进行归一化后的坐标值
     * @param mappedBounds  坐标点X轴需要映射到的范围值
     */
    public static float mapX(float normalizedX, CoordinatesF mappedBounds) {
        float dx;

        // Same direction rule as the pixel overload, but the input is already a fraction of the
        // texture width: 0.25 with left -1 and right 1 gives -1+0.5=-0.5.
        if (mappedBounds.left < mappedBounds.right) {
            dx = scaleX(normalizedX, mappedBounds);
            return mappedBounds.left + dx;
        } else {
            dx = scaleX(normalizedX, mappedBounds);
            return mappedBounds.left - dx;
        }
    }

    /**
     * 返回Y轴上的OpenGL坐标系下的坐标值
     *
     * @param y             该点在可复用的屏幕图片纹理上的Y轴坐标
     * @param textureHeight 纹理的实际高度
     * @param mappedBounds  坐标点Y轴需要映射到的范围值
     */
    public static float mapY(float y, int textureHeight, CoordinatesF mappedBounds) {
        float dy;

        // Y is measured from the top edge: when bottom < top a larger y moves downward, so the
        // offset is subtracted from top. Example: y=480 with height 1920 and bounds bottom -1, top
        // 1 gives offset 2*0.25=0.5 and result 0.5.
        if (mappedBounds.bottom < mappedBounds.top) {
            dy = scaleY(y, textureHeight, mappedBounds);
            return mappedBounds.top - dy;
        } else {
            dy = scaleY(y, textureHeight, mappedBounds);
            return mappedBounds.top + dy;
        }
    }

    /**
     * 返回Y轴上的OpenGL坐标系下的坐标值
     *
     * @param normalizedY  该点在根据纹理高度进行归一化后的坐标值
     * @param mappedBounds 坐标点Y轴需要映射到的范围值
     */
    public static float mapY(float normalizedY, CoordinatesF mappedBounds) {
        float dy;

        // Same as the pixel overload with an already normalized y; 1.0 with bottom -1 and top 1
        // lands on the bottom edge, -1.
        if (mappedBounds.bottom < mappedBounds.top) {
            dy = scaleY(normalizedY, mappedBounds);
            return mappedBounds.top - dy;
        } else {
            dy = scaleY(normalizedY, mappedBounds);
            return mappedBounds.top + dy;
        }
    }

    /**
     * 返回根据纹理的实际宽度进行归一化时需要乘上的比例因子，该比例因子有正有负
     *
     * @param x             该点在可复用的屏幕图片纹理上的X轴坐标
     * @param textureWidth  纹理的实际宽度
     * @param mappedBounds  坐标点X轴需要映射的范围值
     */
    public static float scaleX(float x, int textureWidth, CoordinatesF mappedBounds) {
        float normalizedX = 0;
        float boundsWidth;

        // A zero texture width returns 0, so the point lands on the left edge instead of dividing
        // by zero; a negative x or one past the width gives an offset outside the bounds.
        if (textureWidth != 0) {
            normalizedX = x / textureWidth;
            // Math.abs keeps the distance positive whatever the bounds direction; the map methods
            // apply the sign.
            boundsWidth = Math.abs(mappedBounds.right - mappedBounds.left);
            return boundsWidth * normalizedX;
        }

        return normalizedX;
    }

    /**
     * 返回根据纹理的实际宽度进行归一化时需要乘上的比例因子，该比例因子有正有负
     *
     * @param normalizedX  该点在根据纹理宽度进行归一化后的坐标值
     * @param mappedBounds 坐标点X轴需要映射到的范围值
     */
    public static float scaleX(float normalizedX, CoordinatesF mappedBounds) {
        // No range check here, so fractions below 0 or above 1 scale proportionally past the
        // bounds.
        float boundsWidth = Math.abs(mappedBounds.right - mappedBounds.left);
        return boundsWidth * normalizedX;
    }

    /**
     * 返回根据纹理的实际高度进行归一化时需要乘上的比例因子，该比例因子有正有负
     *
     * @param y             该点在可复用的屏幕图片纹理上的Y轴坐标
     * @param textureHeight 纹理的实际高度
     * @param mappedBounds  坐标点Y轴需要映射的范围值
     */
    public static float scaleY(float y, int textureHeight, CoordinatesF mappedBounds) {
        float normalizedY = 0;
        float boundsHeight;

        // A zero texture height returns 0, which maps the point onto the top edge.
        if (textureHeight != 0) {
            normalizedY = y / textureHeight;
            boundsHeight = Math.abs(mappedBounds.bottom - mappedBounds.top);
            return boundsHeight * normalizedY;
        }

        return normalizedY;
    }

    /**
     * 返回根据纹理的实际高度进行归一化时需要乘上的比例因子，该比例因子有正有负
     *
     * @param normalizedY  该点在根据纹理高度进行归一化后的坐标值
     * @param mappedBounds 坐标点Y轴需要映射到的范围值
     */
    public static float scaleY(float normalizedY, CoordinatesF mappedBounds) {
        float boundsHeight = Math.abs(mappedBounds.bottom - mappedBounds.top);
        return boundsHeight * normalizedY;
    }

    /**
     * Holds a rectangle's four edges as plain mutable floats; the constructor takes them in left,
     * right, bottom, top order, which toString also uses.
     */
    public static class CoordinatesF {
        public float top;
        public float bottom;
        public float left;
        public float right;

        public CoordinatesF() {
        }

        public CoordinatesF(float left, float right, float bottom, float top) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CoordinatesF coordinatesF = (CoordinatesF) o;

            // Compares with float ==, so 0.0f and -0.0f count as equal and an edge holding NaN
            // never matches.
            return left == coordinatesF.left &&
                    top == coordinatesF.top &&
                    right == coordinatesF.right &&
                    bottom == coordinatesF.bottom;
        }

        @Override
        public String toString() {
            return "CoordinatesF(" + left + ", " + right + ", " + bottom + ", " + top + ")";
        }
    }

    /**
     * 返回一个PointF对象，该对象相应轴上的值均为OpenGL坐标系下的坐标值
     *
     * @param x             该点在可复用的屏幕图片纹理上的X轴坐标
     * @param y             该点在可复用的屏幕图片纹理上的Y轴坐标
     * @param mappedBounds  坐标点映射的范围值
     */
    public static PointF mapPoint(float x, float y, CoordinatesF mappedBounds) {
        // Passes x and y to the normalized mapX and mapY, so they must be fractions of the texture
        // size: (0.5, 0.5) in -1..1 bounds gives (0, 0).
        return new PointF(mapX(x, mappedBounds), mapY(y, mappedBounds));
    }

    /**
     * 返回一个PointF对象，该对象相应轴上的值均为OpenGL坐标系下的坐标值
     *
     * @param x             该点在可复用的屏幕图片纹理上的X轴坐标
     * @param y             该点在可复用的屏幕图片纹理上的Y轴坐标
     * @param textureSize   屏幕纹理的尺寸
     * @param mappedBounds  坐标点映射的范围值
     */
    public static PointF mapPoint(float x, float y, Size textureSize, CoordinatesF mappedBounds) {
        // Divides x by the texture width and y by the height separately, so a non-square texture
        // still spans the full bounds.
        return new PointF(mapX(x, textureSize.getWidth(), mappedBounds), mapY(y, textureSize.getHeight(), mappedBounds));
    }

}
