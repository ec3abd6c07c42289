// Stands in for the device's EGL (android.opengl.EGL14) under Robolectric: the calls go to Mesa
// through LWJGL (see MesaGl). A window surface becomes a pbuffer of the screen's size, which
// holds any view's frame; the config chosen for it therefore needs EGL_PBUFFER_BIT, and
// EGL_RECORDABLE_ANDROID, which Mesa lacks, is dropped.
package glstub;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

@Implements(EGL14.class)
public class ShadowEGL14 {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    @Implementation
    protected static void _nativeClassInit() {
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", wrap(EGLContext.class, 0));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", wrap(EGLDisplay.class, 0));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", wrap(EGLSurface.class, 0));
    }

    /**
     * The id is ignored, unlike EGL14, which hands it to the driver: every call gives the one Mesa
     * display shared by the sandbox.
     */
    @Implementation
    protected static EGLDisplay eglGetDisplay(int displayId) {
        return wrap(EGLDisplay.class, MesaGl.display());
    }

    @Implementation
    protected static boolean eglInitialize(EGLDisplay dpy, int[] major, int majorOffset, int[] minor, int minorOffset) {
        int[] ma = new int[1];
        int[] mi = new int[1];
        boolean ok = EGL10.eglInitialize(MesaGl.display(), ma, mi);
        if (major != null) major[majorOffset] = ma[0];
        if (minor != null) minor[minorOffset] = mi[0];
        return ok;
    }

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, int attribListOffset, EGLConfig[] configs,
                                             int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
        int[] attribs = new int[attribList.length - attribListOffset + 3];
        int n = 0;
        for (int i = attribListOffset; i < attribList.length - 1 && attribList[i] != EGL14.EGL_NONE; i += 2) {
            // Any EGL_SURFACE_TYPE the caller asks for, such as EGL_WINDOW_BIT, is dropped and
            // EGL_PBUFFER_BIT put in its place, so the configs found are not checked for window
            // use.
            if (attribList[i] == EGL_RECORDABLE_ANDROID || attribList[i] == EGL14.EGL_SURFACE_TYPE) continue;
            attribs[n++] = attribList[i];
            attribs[n++] = attribList[i + 1];
        }
        attribs[n++] = EGL14.EGL_SURFACE_TYPE;
        attribs[n++] = EGL14.EGL_PBUFFER_BIT;
        attribs[n++] = EGL14.EGL_NONE;
        PointerBuffer found = configs == null ? null : BufferUtils.createPointerBuffer(Math.max(configSize, 1));
        int[] count = new int[1];
        boolean ok = EGL10.eglChooseConfig(handle(dpy), Arrays.copyOf(attribs, n), found, count);
        if (configs != null) {
            for (int i = 0; i < Math.min(count[0], configSize); i++) {
                configs[configsOffset + i] = wrap(EGLConfig.class, found.get(i));
            }
        }
        numConfig[numConfigOffset] = count[0];
        return ok;
    }

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext shareContext, int[] attribList, int offset) {
        return wrap(EGLContext.class, EGL10.eglCreateContext(handle(dpy), handle(config), handle(shareContext),
                Arrays.copyOfRange(attribList, offset, attribList.length)));
    }

    /**
     * win and attribList are ignored, where EGL14 throws IllegalArgumentException unless win is a
     * Surface, SurfaceTexture or SurfaceHolder; what is drawn never reaches win.
     */
    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win, int[] attribList, int offset) {
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        return eglCreatePbufferSurface(dpy, config, new int[]{EGL14.EGL_WIDTH, Math.max(screen.widthPixels, 1),
                EGL14.EGL_HEIGHT, Math.max(screen.heightPixels, 1), EGL14.EGL_NONE}, 0);
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribList, int offset) {
        return wrap(EGLSurface.class, EGL10.eglCreatePbufferSurface(handle(dpy), handle(config),
                Arrays.copyOfRange(attribList, offset, attribList.length)));
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext ctx) {
        boolean ok = EGL10.eglMakeCurrent(handle(dpy), handle(draw), handle(read), handle(ctx));
        if (ok) {
            MesaGl.setCurrent(handle(ctx) != 0);
        }
        return ok;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        return EGL10.eglSwapBuffers(handle(dpy), handle(surface));
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        return EGL10.eglDestroySurface(handle(dpy), handle(surface));
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay dpy, EGLContext ctx) {
        return EGL10.eglDestroyContext(handle(dpy), handle(ctx));
    }

    @Implementation
    protected static boolean eglReleaseThread() {
        MesaGl.setCurrent(false);
        return EGL12.eglReleaseThread();
    }

    /**
     * Leaves the display up. Android counts eglInitialize and eglTerminate per display, so one
     * caller's terminate does not end another's contexts; Mesa does not count, and the display is
     * shared by every sandbox of the JVM.
     */
    @Implementation
    protected static boolean eglTerminate(EGLDisplay dpy) {
        return true;
    }

    @Implementation
    protected static int eglGetError() {
        return EGL10.eglGetError();
    }

    private static long handle(EGLObjectHandle object) {
        return object == null ? 0 : object.getNativeHandle();
    }

    private static <T> T wrap(Class<T> type, long handle) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }
}
