/*
 * Writes a GIF through a native encoder held as a long handle: open creates it, addFrame passes
 * bitmaps with a presentation time, and close releases it. A zero handle means no encoder is open.
 */
package com.duapps.gifmaker.simplendkgif;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;

/**
 * GIF encoder class
 */
public class GifEncoder {

	private long handle = 0L;
	private int frameRate = 1;

	public GifEncoder() {
	}

	public void open(final int width, final int height, final String path,
			final int loop, final int maxWidth, final int maxHeight)
			throws FileNotFoundException {
		// Reopening closes the current encoder first, so its handle is released before being
		// replaced.
		if (0L != handle) {
			close();
		}
		handle = nativeInit(width, height, path, loop, maxWidth, maxHeight);
		if (0L == handle) {
			throw new FileNotFoundException();
		}
	}

	public void close() {
		nativeClose(handle);
		handle = 0L;
	}

	public boolean addFrame(final Bitmap bitmap, final long pts) {
		// Frames added while no encoder is open are dropped, and the call returns false.
		if (0L == handle) {
			return false;
		}
		nativeEncodeFrame(handle, bitmap, pts);
		return true;
	}

	/*
	 * native functions
	 */

	private native long nativeInit(final int width, final int height,
			final String path, final int loop, final int maxWidth,
			final int maxHeight);

	private native boolean nativeEncodeFrame(long handle, final Bitmap bitmap,
			final long pts);

	private native void nativeClose(long handle);

	static {
		System.loadLibrary("simplendkgif");
	}

}
