package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/** The host's EGL context (see EGLImpl): the device's one makes a native GL object. */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    public GL getGL() {
        return null;
    }
}
