/*
 * Computes where a source image is placed on a destination canvas for a given ScaleType and
 * returns that placement as a Rect in canvas coordinates. computeScaledRect checks the canvas size
 * and dispatches to one of three private helpers. FIT_XY, a null type or a non-positive source
 * side each fill the whole canvas.
 */
package com.duapps.screen.recorder.codec;

import android.graphics.Rect;
import android.util.Log;

public class ScaleTypeUtil {
    /**
     * Each constant carries a numeric code in value, but computeScaledRect compares the constants
     * themselves.
     */
    public enum ScaleType {
        FIT_XY(0),
        FIT_CENTER(1),
        CENTER_CROP(2),
        CENTER_INSIDE(3);
        final int value;

        ScaleType(int value) {
            this.value = value;
        }
    }

    /**
     * Scales by the smaller ratio so the whole source fits, then centers it: 1920x1080 on
     * 1000x1000 scales by about 0.521 to about 1000x562, with top at 219.
     */
    private static Rect fitCenter(int destWidth, int destHeight, int srcWidth, int srcHeight) {
        logInfo("before: source:" + srcWidth + "x" + srcHeight + " canvas:" + destWidth + "x" + destHeight);
        float scaleX = destWidth * 1.0f / srcWidth;
        float scaleY = destHeight * 1.0f / srcHeight;
        float scale = Math.min(scaleX, scaleY);
        int realWidth = (int) (scale * srcWidth);
        int realHeight = (int) (scale * srcHeight);
        int left = (destWidth - realWidth) / 2;
        int top = (destHeight - realHeight) / 2;
        logInfo("finally fit_center: source:" + left + "," + top + "," + realWidth + "," + realHeight + " canvas:" + destWidth + "x" + destHeight);
        return new Rect(left, top, left + realWidth, top + realHeight);
    }

    /**
     * Throws IllegalArgumentException when either canvas side is zero or negative.
     */
    public static Rect computeScaledRect(int destWidth, int destHeight, int srcWidth, int srcHeight, ScaleType sclaeType) {
        if (destWidth <= 0 || destHeight <= 0) {
            throw new IllegalArgumentException("canvas width and height <= 0");
        }
        if (srcWidth > 0 && srcHeight > 0) {
            if (sclaeType == ScaleType.FIT_CENTER) {
                return fitCenter(destWidth, destHeight, srcWidth, srcHeight);
            } else if (sclaeType == ScaleType.CENTER_CROP) {
                return centerCrop(destWidth, destHeight, srcWidth, srcHeight);
            } else if (sclaeType == ScaleType.CENTER_INSIDE) {
                return centerInside(destWidth, destHeight, srcWidth, srcHeight);
            } else {
                return new Rect(0, 0, destWidth, destHeight);
            }
        } else {
            return new Rect(0, 0, destWidth, destHeight);
        }
    }

    private static void logInfo(String s) {
        Log.i("ScaleTypeUtil", s);
    }

    /**
     * Scales by the larger ratio so the source covers the canvas, and left or top go negative to
     * center the overflow: 1920x1080 on 1000x1000 scales by about 0.926 to about 1777x1000, with
     * left at -388.
     */
    private static Rect centerCrop(int destWidth, int destHeight, int srcWidth, int srcHeight) {
        logInfo("before: source:" + srcWidth + "x" + srcHeight + " canvas:" + destWidth + "x" + destHeight);
        float scaleX = destWidth * 1.0f / srcWidth;
        float scaleY = destHeight * 1.0f / srcHeight;
        float scale = Math.max(scaleX, scaleY);
        int realWidth = (int) (scale * srcWidth);
        int realHeight = (int) (scale * srcHeight);
        int left = (destWidth - realWidth) / 2;
        int top = (destHeight - realHeight) / 2;
        logInfo("finally center_crop: source:" + left + "," + top + "," + realWidth + "," + realHeight + " canvas:" + destWidth + "x" + destHeight);
        return new Rect(left, top, left + realWidth, top + realHeight);
    }


    private static Rect centerInside(int destWidth, int destHeight, int srcWidth, int srcHeight) {
        logInfo("before: source:" + srcWidth + "x" + srcHeight + " canvas:" + destWidth + "x" + destHeight);
        float scaleX = destWidth * 1.0f / srcWidth;
        float scaleY = destHeight * 1.0f / srcHeight;
        float scale = Math.min(scaleX, scaleY);
        // Like fitCenter, but never enlarges: a 400x300 source on a 1000x1000 canvas stays 400x300
        // at left 300, top 350.
        scale = Math.min(scale, 1.0f);
        int realWidth = (int) (scale * srcWidth);
        int realHeight = (int) (scale * srcHeight);
        int left = (destWidth - realWidth) / 2;
        int top = (destHeight - realHeight) / 2;
        logInfo("finally center_inside: source:" + left + "," + top + "," + realWidth + "," + realHeight + " canvas:" + destWidth + "x" + destHeight);
        return new Rect(left, top, left + realWidth, top + realHeight);
    }

}
