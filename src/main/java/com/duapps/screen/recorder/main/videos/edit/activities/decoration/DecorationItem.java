/*
 * Models one movable decoration as an unrotated box of width by height centered on (centerX,
 * centerY), turned by rotation degrees around that center. draw rotates the canvas and calls
 * drawContent, which subclasses override to paint inside getBounds, and containsPoint applies the
 * same rotation to hit-test touches. The copy constructor duplicates the geometry and the stroke
 * paint so the copy can be changed separately.
 */
package com.duapps.screen.recorder.main.videos.edit.activities.decoration;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class DecorationItem {
    /**
     * DecorationManager uses this as the item's id in findById, so items that must be found
     * separately need distinct values.
     */
    long timestamp;
    float centerX;
    float centerY;
    /**
     * Width and height start at zero here; subclasses such as TextDecoration set them from their
     * content.
     */
    float width;
    float height;
    float scaleX;
    float scaleY;
    float rotation;
    boolean visible = true;

    private Paint strokePaint;

    private Matrix rotationMatrix = new Matrix();

    public DecorationItem(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
        strokePaint = new Paint();
        // A fully transparent color, so the rectangle drawContent paints with it shows nothing.
        strokePaint.setColor(Color.TRANSPARENT);
        strokePaint.setAntiAlias(true);
    }

    public DecorationItem(DecorationItem that) {
        timestamp = that.timestamp;
        centerX = that.getCenterX();
        centerY = that.getCenterY();
        width = that.width;
        height = that.height;
        scaleX = that.scaleX;
        scaleY = that.scaleY;
        rotation = that.rotation;
        visible = that.visible;
        // rotationMatrix is not copied; the field initializer gives the copy its own matrix, which
        // containsPoint overwrites on each call.
        strokePaint = new Paint(that.strokePaint);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCenterX(float x) {
        centerX = x;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void draw(Canvas canvas) {
        // save and restore keep the rotation from reaching whatever the canvas draws next, such as
        // the next item or the handles.
        canvas.save();
        canvas.rotate(getRotation(), centerX, centerY);
        drawContent(canvas);
        canvas.restore();
    }

    protected void drawContent(Canvas canvas) {
        canvas.drawRect(getBounds(), strokePaint);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean containsPoint(float x, float y) {
        // The corners of the bounds are rotated around the item's center by the item's rotation.
        // The point is inside when it lies on the same side of each of the four edges,
        // walked in order around the rotated rectangle.
        RectF bounds = getBounds();
        float[] topLeft = new float[2];
        float[] topRight = new float[2];
        float[] bottomRight = new float[2];
        float[] bottomLeft = new float[2];

        rotationMatrix.setRotate(getRotation(), centerX, centerY);

        rotationMatrix.mapPoints(topLeft, new float[]{bounds.left, bounds.top});
        rotationMatrix.mapPoints(topRight, new float[]{bounds.right, bounds.top});
        rotationMatrix.mapPoints(bottomRight, new float[]{bounds.right, bounds.bottom});
        rotationMatrix.mapPoints(bottomLeft, new float[]{bounds.left, bounds.bottom});

        // The comparison is strict, so a point exactly on an edge counts as outside, and an item
        // with zero width and height contains no point because every edge then gives zero.
        return sideOfLine(topLeft[0], topLeft[1], topRight[0], topRight[1], x, y)
                && sideOfLine(topRight[0], topRight[1], bottomRight[0], bottomRight[1], x, y)
                && sideOfLine(bottomRight[0], bottomRight[1], bottomLeft[0], bottomLeft[1], x, y)
                && sideOfLine(bottomLeft[0], bottomLeft[1], topLeft[0], topLeft[1], x, y);
    }

    private boolean sideOfLine(float lx1, float ly1, float lx2, float ly2, float x, float y) {
        // Evaluates the line equation a*x + b*y + c through (lx1, ly1) and (lx2, ly2);
        // a positive result means the point lies on the positive side of the directed line.
        float a = -(ly2 - ly1);
        float b = lx2 - lx1;
        // For the top edge walked left to right, a is 0 and b is the edge length, so the test
        // reduces to y lying below the top, which is inside in screen coordinates; each edge of
        // the clockwise walk works the same way.
        return 0 < a * x + b * y - (a * lx1 + b * ly1);
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterY(float y) {
        this.centerY = y;
    }

    public float getCenterY() {
        return centerY;
    }

    public void scale(float scale) {
        // The box grows or shrinks about its center, which stays put; a factor of 2 turns 100 by
        // 40 into 200 by 80.
        width *= scale;
        height *= scale;

    }

    public float getWidth() {
        return width;
    }

    public void setScaleX(float scale) {
        this.scaleX = scale;
    }

    public float getHeight() {
        return height;
    }

    public void setScaleY(float scale) {
        this.scaleY = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public RectF getBounds() {
        // A new unrotated RectF is built on each call, so callers may change it freely; rotation
        // is applied separately by draw and containsPoint.
        return new RectF(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
    }
}
