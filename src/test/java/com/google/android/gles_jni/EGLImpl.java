/*
 * Answers every EGL10 call at once with success and fixed objects, so EGL setup and drawing code
 * can run without a native display. Every create and query call hands back the same display,
 * config, context or surface made with the instance. Destroy, terminate and make-current change
 * nothing. eglSwapBuffers only adds one to the shared swaps count.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The host's EGL for the game under Robolectric, which loads javax.microedition.khronos from
 * the plain class path, where the device's native EGL is missing: ahead of android-all on the
 * test class path, it answers a display, a config, a context and a window surface, and counts
 * the buffer swaps.
 */
public class EGLImpl implements EGL10 {
    /**
     * Static, so the count can be read without holding the instance, and it sums swaps over all
     * instances.
     */
    public static volatile int swaps;
    private final EGLDisplay display = new EGLDisplay() {
    };
    private final EGLConfig config = new EGLConfig() {
    };
    private final EGLSurface surface = new EGLSurface() {
    };
    /**
     * EGLContextImpl ignores its argument, and its getGL gives null.
     */
    private final EGLContext context = new EGLContextImpl(1);

    /**
     * Reports exactly one config whatever attributes are asked for. configs and count each need at
     * least one slot, and size is never checked.
     */
    public boolean eglChooseConfig(EGLDisplay d, int[] attributes, EGLConfig[] configs, int size, int[] count) {
        configs[0] = config;
        count[0] = 1;
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) {
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attributes) {
        return context;
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attributes) {
        return surface;
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attributes) {
        return surface;
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attributes) {
        return surface;
    }

    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
        // Passes null attributes, which eglChooseConfig never reads.
        return eglChooseConfig(d, null, configs, size, count);
    }

    public EGLContext eglGetCurrentContext() {
        return context;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return display;
    }

    public EGLSurface eglGetCurrentSurface(int which) {
        return surface;
    }

    public EGLDisplay eglGetDisplay(Object id) {
        return display;
    }

    public int eglGetError() {
        // No call here can fail, so there is never an error to report.
        return EGL_SUCCESS;
    }

    public boolean eglInitialize(EGLDisplay d, int[] version) {
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) {
        return true;
    }

    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) {
        return true;
    }

    public String eglQueryString(EGLDisplay d, int name) {
        return "";
    }

    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) {
        return true;
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
        // Each swap counts one presented frame; nothing is drawn.
        swaps++;
        return true;
    }

    public boolean eglTerminate(EGLDisplay d) {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
