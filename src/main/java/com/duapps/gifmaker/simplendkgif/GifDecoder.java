/*
 * Loads a whole GIF into memory through a native library. load opens a native handle and copies
 * the size, every frame bitmap and every frame delay into Java arrays, then closes the handle, so
 * later getFrame and getDelay calls read only those arrays. Until a load succeeds, the arrays are
 * empty and frameCount is zero.
 */
package com.duapps.gifmaker.simplendkgif;

import android.graphics.Bitmap;

/**
 * GIF decoder class
 */
public class GifDecoder {

	private int width = 0;
	private int height = 0;
	private int frameCount;
	private Bitmap[] frames;
	private int[] delays;

	private boolean loaded = false;

	public GifDecoder() {
		frames = new Bitmap[0];
		delays = new int[0];
	}

	/**
	 * Get frame. If invalid index, then modular index with frame count.
	 */
	public Bitmap getFrame(int index) {
		// Java's remainder keeps the sign, so a negative index throws. With three frames, index 7
		// reads frame 1.
		return frameCount == 0 ? null : frames[index % frameCount];
	}

	/**
	 * Get frame delay. If invalid index, then modular index with frame count.
	 */
	public int getDelay(int index) {
		return frameCount == 0 ? 0 : delays[index % frameCount];
	}

	public boolean load(String path) {
		long handle = nativeInit();
		if (!nativeLoad(handle, path)) {
			// The handle is closed on failure as well, and the frames and delays from any earlier
			// load stay as they were.
			nativeClose(handle);
			return false;
		} else {
			width = nativeGetWidth(handle);
			height = nativeGetHeight(handle);
			frameCount = nativeGetFrameCount(handle);

			frames = new Bitmap[frameCount];
			delays = new int[frameCount];
			for (int i = 0; i < frameCount; ++i) {
				frames[i] = nativeGetFrame(handle, i);
				delays[i] = nativeGetDelay(handle, i);
			}
			nativeClose(handle);
			return true;
		}
	}

	/*
	 * native functions
	 */

	private native long nativeInit();

	private native boolean nativeLoad(long handle, String path);

	private native void nativeClose(long handle);

	private native int nativeGetWidth(long handle);

	private native int nativeGetHeight(long handle);

	private native int nativeGetFrameCount(long handle);

	private native int nativeGetDelay(long handle, int index);

	private native Bitmap nativeGetFrame(long handle, int index);

	static {
		System.loadLibrary("simplendkgif");
	}
}
