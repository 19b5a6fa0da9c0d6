package com.duapps.gifmaker.util.gl.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.briromex.base.log.Logger;

/**
 * An EGL14 display, OpenGL ES 2 context and one surface: a window surface to draw frames into a
 * video encoder's input surface, or an offscreen pbuffer to draw frames that are read back.
 */
public class EglCore {

    private static final String TAG = "EglCore";

    /** EGLExt.EGL_RECORDABLE_ANDROID: the config can render into a MediaCodec input surface. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    private EglCore() {
    }

    /**
     * Opens the default display and makes a GLES 2 context.
     *
     * @param sharedContext context to share textures with, or null
     * @param flags         EglConfig flags, such as EglConfig.RECORDABLE
     * @throws IllegalStateException when EGL cannot be set up
     */
    public static EglCore create(EGLContext sharedContext, int flags) {
        EglCore core = new EglCore();
        core.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (core.display == EGL14.EGL_NO_DISPLAY) {
            throw new IllegalStateException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(core.display, version, 0, version, 1)) {
            core.display = EGL14.EGL_NO_DISPLAY;
            throw new IllegalStateException("unable to initialize EGL14");
        }
        boolean recordable = (flags & EglConfig.RECORDABLE) != 0;
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE,
                (flags & EglConfig.OFFSCREEN) != 0 ? EGL14.EGL_PBUFFER_BIT : EGL14.EGL_WINDOW_BIT,
                // A plain config ends the list here; a recordable one adds the Android flag.
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(core.display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            core.release();
            throw new IllegalStateException("unable to find an RGBA8888 ES2 EGL config");
        }
        core.config = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        core.context = EGL14.eglCreateContext(core.display, core.config,
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (core.context == null || core.context == EGL14.EGL_NO_CONTEXT) {
            core.release();
            throw new IllegalStateException("unable to create EGL context");
        }
        return core;
    }

    /**
     * Makes the window surface that draws into the given Surface (an encoder's input surface).
     */
    public void createWindowSurface(Surface target) {
        int[] attributes = {EGL14.EGL_NONE};
        surface = EGL14.eglCreateWindowSurface(display, config, target, attributes, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("unable to create window surface, error " + getError());
        }
    }

    /**
     * Makes an offscreen pbuffer surface of the size; needs a core created with EglConfig.OFFSCREEN.
     */
    public void createOffscreenSurface(int width, int height) {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(display, config, attributes, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("unable to create pbuffer surface, error " + getError());
        }
    }

    /**
     * Makes the context and surface current on this thread. Returns false when EGL refuses.
     */
    public boolean makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            Logger.warn(TAG, "eglMakeCurrent failed " + getError());
            return false;
        }
        return true;
    }

    public void releaseCurrent() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
    }

    /**
     * Stamps the frame drawn last with its time, then hands it to the surface's consumer.
     */
    public void setPresentationTime(long nanos) {
        EGLExt.eglPresentationTimeANDROID(display, surface, nanos);
        EGL14.eglSwapBuffers(display, surface);
    }

    /**
     * The last EGL error, EGL14.EGL_SUCCESS when there was none.
     */
    public int getError() {
        return EGL14.eglGetError();
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
