package com.brivolia.touchretouch.cn.opengl.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * An EGL window surface on a Surface, for the context of a EglCore.
 */
public class EglSurface {
    private EglCore core;
    private Surface surface;
    private boolean releaseSurface;
    private EGLSurface eglSurface;

    /**
     * Throws RuntimeException when EGL cannot make a window surface for surface. releaseSurface
     * releases the Surface too in release().
     */
    public EglSurface(EglCore core, Surface surface, boolean releaseSurface) {
        this.core = core;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        int[] attribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(core.display, core.config, surface, attribs, 0);
        if (eglSurface == null || eglSurface.equals(EGL14.EGL_NO_SURFACE)) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Makes this surface and the core's context current on the calling thread. A failure is
     * logged.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(core.display, eglSurface, eglSurface, core.context)) {
            Log.e("EglSurface", "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Presents what was drawn. A failure, such as a Surface already gone, is logged and
     * returns false.
     */
    public boolean swapBuffers() {
        boolean ok = EGL14.eglSwapBuffers(core.display, eglSurface);
        if (!ok) {
            Log.e("EglSurface", "eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return ok;
    }

    public Surface getSurface() {
        return surface;
    }

    public void release() {
        if (eglSurface != null) {
            EGL14.eglDestroySurface(core.display, eglSurface);
            eglSurface = null;
        }
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
