/*
 * Turns a sequence of bitmaps into a silent video file at 25 frames per second. The constructor
 * connects a surface video encoder to a muxer wrapper whose listener counts down a one-shot latch
 * when the file is saved, fails or is stopped. prepare starts the sources and builds an EGL
 * context and renderer on the encoder's input surface. Each addFrame letterboxes a bitmap, uploads
 * it as a texture and draws it repeatedly with advancing presentation times. awaitFinish ends
 * input and blocks on the latch, and release frees the GL objects and stops the sources. addFrame
 * relies on prepare having run first, because it makes glCore current.
 */
package com.duapps.gifmaker.encode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.briromex.base.log.Logger;
import com.duapps.gifmaker.util.gl.egl.EglConfig;
import com.duapps.gifmaker.util.gl.egl.EglCore;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.encoder.SurfaceVideoEncoder;
import com.duapps.screen.recorder.encoder.background.BackgroundRenderer;
import com.duapps.screen.recorder.gl.GlUtil;
import com.duapps.screen.recorder.media.gl.drawer.DefaultGlDrawer;
import com.duapps.screen.recorder.media.gl.drawer.GlDrawer;
import com.duapps.screen.recorder.muxer.MediaMuxerWrapper;
import com.duapps.screen.recorder.utils.Size;
import com.duapps.screen.recorder.utils.SizeAdjuster;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FrameEncoder {

    private static final String TAG = "Encoder";

    private final int width;
    private final int height;
    /**
     * Integer division gives 40 ms per output frame, which matches the 25 fps passed to the
     * encoder.
     */
    private static final int FRAME_LENGTH_MS = 1000 / 25;
    /**
     * Count of one, so the first of onSaved, onError or onStopped releases awaitFinish and any
     * later countdown has no effect.
     */
    private final CountDownLatch finishLatch;
    private final MediaMuxerWrapper mediaEncoder;
    private SurfaceVideoEncoder muxer;
    private EglCore glCore;
    private GlDrawer outputTexture;
    private BackgroundRenderer renderer;
    /**
     * Start time in ms of the next bitmap. It advances by each addFrame's requested duration, not
     * by its rounded-up frame count.
     */
    private long timeOffsetMs;
    private float[] transformMatrix;
    private GlDrawer inputTexture;
    private float[] tempMatrix;
    private TimeListener timeListener;

    public interface TimeListener {
        void onTimeUpdate(long time, boolean canceled);
    }

    public FrameEncoder(int width, int height, String path) {
        this.width = width;
        this.height = height;
        finishLatch = new CountDownLatch(1);
        // Extends the logging listener, so events are still logged, and adds the signalling this
        // encoder depends on.
        MediaMuxerWrapper.MuxerListener muxerListener = new EncoderLogListener(TAG) {
            @Override
            public void onAllSourcesStarted() {
                super.onAllSourcesStarted();
                FrameEncoder.this.mediaEncoder.stopSources();
            }

            @Override
            public void onProgress(long time, boolean canceled) {
                super.onProgress(time, canceled);
                // timeListener is dereferenced without a check, so setTimeListener has to be
                // called before progress events arrive.
                timeListener.onTimeUpdate(time, canceled);
            }

            @Override
            public void onError(Exception e) {
                // Does not call super, so the base class's error log and problem report are
                // replaced by these lines; the countdown still unblocks awaitFinish.
                Logger.warn(TAG, "error!need log context to find out problem.");
                Logger.logException(TAG, e);
                finishLatch.countDown();
            }

            @Override
            public void onSaved(String path, long length) {
                super.onSaved(path, length);
                finishLatch.countDown();
            }

            @Override
            public void onStopped() {
                Logger.warn(TAG, "on cancelled!need log context to find out problem.");
                finishLatch.countDown();
            }

        };
        mediaEncoder = new MediaMuxerWrapper(muxerListener);
        mediaEncoder.setPath(path);
        mediaEncoder.setAudioEnabled(false);
        muxer = new SurfaceVideoEncoder(width, height, -1, 25, -1, -1);
        muxer.setIFrameInterval(0);
        // The surface encoder is the wrapper's only source, because audio is disabled above.
        mediaEncoder.addSource(muxer);
    }

    /**
     * computeFitRect's result is multiplied by width and height here, so it holds fractions of the
     * output frame. The source is scaled into that rectangle on a transparent ARGB bitmap of
     * output size. The caller owns the returned bitmap, and addFrame recycles it.
     */
    private Bitmap fitToFrame(Bitmap src) {
        RectF position = SizeAdjuster.computeFitRect(
                new Size(width, height),
                new Size(src.getWidth(), src.getHeight())
        );
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        RectF target = new RectF(
                position.left * width,
                position.top * height,
                position.right * width,
                position.bottom * height
        );
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), target, null);
        return result;
    }

    /**
     * The GL context must be current. Draws the texture into the encoder's window surface, stamps
     * it with timeNano, then tells the encoder a frame is ready. GL errors are only reported and
     * are not thrown.
     */
    private void drawFrame(int textureId, float[] transformMatrix, long timeNano) {
        renderer.drawTexture(textureId, transformMatrix);
        glCore.setPresentationTime(timeNano);
        muxer.notifyFrameAvailable();
        int error = glCore.getError();
        if (error != EGL14.EGL_SUCCESS) {
            Logger.debug(TAG, "error");
            Logger.reportProblem("gl error");
        }
    }

    /**
     * When prepare returns false, the IllegalArgumentException is not an IOException, so it passes
     * through the catch below and reaches the caller.
     */
    public void prepare() {
        try {
            if (false) {
                throw (IOException) null;
            }
            if (!mediaEncoder.prepare()) {
                throw new IllegalArgumentException("cant prepare for input");
            }
        } catch (IOException e) {
            Logger.error(TAG, "error while prepare muxer", e);
            Logger.reportProblem("error while prepare muxer");
        }
        mediaEncoder.startSources();
        Surface surface = muxer.getSurface();
        // prepare gl
        glCore = EglCore.create(null, EglConfig.RECORDABLE);

        // The encoder's input surface becomes the EGL window surface, so everything the renderer
        // draws goes straight into the encoder.
        glCore.createWindowSurface(surface);
        // build up renderer
        glCore.makeCurrent();
        // The renderer and drawer are built while the context is current. The context is then
        // released, because an EGL context can be current on only one thread and addFrame makes it
        // current again on its own caller's thread.
        renderer = new BackgroundRenderer(null);
        renderer.setSize(width, height);
        inputTexture = new DefaultGlDrawer();
        inputTexture.init();
        // The drawer returned here is kept as outputTexture. It is handed back to the renderer
        // before each draw and before release.
        outputTexture = renderer.setDrawer(inputTexture);
        glCore.releaseCurrent();
        transformMatrix = new float[16];
        tempMatrix = new float[16];
        // The identity matrix draws the texture without an extra transform.
        Matrix.setIdentityM(transformMatrix, 0);
        timeOffsetMs = 0;
    }

    public void addFrame(Bitmap frameBitmap, long durationMs) {
        glCore.makeCurrent();
        // The frame count rounds up. For example, 100 ms / 40 = 2.5 gives 3 frames at offsets 0,
        // 40 and 80 ms. A duration of 0 draws nothing but still uploads and frees the texture.
        int frameCount = (int) Math.ceil(durationMs / (float) FRAME_LENGTH_MS);
        Bitmap fitFrame = fitToFrame(frameBitmap);
        int textureId = GlUtil.loadBitmapTexture(fitFrame);
        for (int i = 0; i < frameCount; i++) {
            // With timeOffsetMs at 1000, the three frames above land at 1000, 1040 and 1080 ms,
            // converted to ns for EGL.
            long timeMs = timeOffsetMs + (i * FRAME_LENGTH_MS);
            long nanoTime = TimeUnit.MILLISECONDS.toNanos(timeMs);
            renderer.setDrawer(outputTexture);
            drawFrame(textureId, transformMatrix, nanoTime);
        }
        int[] textures = new int[]{textureId};
        // The texture is freed and the fitted copy recycled only after every repeat has been
        // drawn. The caller's frameBitmap is left as it is.
        GLES20.glDeleteTextures(1, textures, 0);
        fitFrame.recycle();
        // Adding the exact duration keeps rounding from drifting later frames. After a 100 ms
        // bitmap, the next one starts at 100 ms, not 120 ms.
        timeOffsetMs += durationMs;
        int error = glCore.getError();
        if (error != EGL14.EGL_SUCCESS) {
            Logger.debug(TAG, "error");
            Logger.reportProblem("gl error");
        }
        glCore.releaseCurrent();
    }

    public void setTimeListener(TimeListener timeListener) {
        this.timeListener = timeListener;
    }

    /**
     * Signals end of input, then blocks until the muxer reports saved, error or stopped. An
     * interrupt is logged and kept for the caller, but does not end the wait.
     */
    public void awaitFinish() {
        muxer.signalEndOfInputStream();
        boolean interrupted = false;
        while (true) {
            try {
                finishLatch.await();
                break;
            } catch (InterruptedException e) {
                Logger.error(TAG, "error on wait for process end", e);
                Logger.reportProblem("countDownLatch InterruptedException");
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A null glCore means prepare never reached the EGL setup, so only the sources are stopped.
     * Otherwise the GL teardown runs with the context current, and any exception is reported
     * without skipping glCore.release.
     */
    public void release() {
        if (glCore != null) {
            try {
                glCore.makeCurrent();
                inputTexture.release();
                // Gives the renderer back outputTexture before its release, leaving it in the same
                // state addFrame leaves it in.
                renderer.setDrawer(outputTexture);
                renderer.release();
                glCore.releaseCurrent();
            } catch (Exception e) {
                UsageReporter.reportError(e, "encoder_release", "");
            }
            glCore.release();
        }
        mediaEncoder.stopSources();
    }
}
