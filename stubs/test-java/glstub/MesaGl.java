// Stands in for the device's GPU driver and window system under Robolectric: one EGL display of
// Debian's Mesa (llvmpipe, surfaceless platform) reached through LWJGL, shared by the shadows in
// this package. Window surfaces become pbuffers of the screen's size.
package glstub;

import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL;
import org.lwjgl.opengles.GLES;
import org.lwjgl.opengles.GLESCapabilities;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.ThreadLocalUtil;

import java.io.File;

final class MesaGl {
    private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;

    private static final ThreadLocal<GLESCapabilities> CAPABILITIES = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> CURRENT = new ThreadLocal<>();
    private static long display;

    private MesaGl() {
    }

    /**
     * The Mesa display, found once per sandbox. Each Robolectric sandbox (one per SDK and mode
     * set) loads LWJGL in a class loader of its own, and a JVM loads one native library file into
     * one class loader only, so every sandbox extracts LWJGL's natives into a folder of its own.
     */
    static synchronized long display() {
        if (display == 0) {
            int n;
            synchronized (System.getProperties()) {
                n = Integer.getInteger("glstub.sandboxes", 0);
                System.setProperty("glstub.sandboxes", String.valueOf(n + 1));
            }
            File dir = new File(System.getProperty("java.io.tmpdir"),
                    "lwjgl-" + System.getProperty("user.name") + "-robolectric" + File.separator + n);
            Configuration.SHARED_LIBRARY_EXTRACT_PATH.set(dir.getAbsolutePath());
            // LWJGL keeps the table of missing GL functions in one JVM-wide slot, which it refuses
            // to fill twice; an earlier sandbox's table is freed so this sandbox's GLES can start.
            Library.initialize();
            ThreadLocalUtil.setFunctionMissingAddresses(0);
            // eglGetPlatformDisplayEXT(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY, NULL); called
            // directly, since LWJGL's wrapper refuses the null display.
            long function = EGL.getCapabilities().eglGetPlatformDisplayEXT;
            if (function != 0) {
                display = JNI.invokePPP(EGL_PLATFORM_SURFACELESS_MESA, 0L, 0L, function);
            }
            if (display == 0) {
                display = EGL10.eglGetDisplay(0L);
            }
        }
        return display;
    }

    /**
     * GL calls without a current context do nothing, as on a device.
     */
    static boolean isCurrent() {
        return CURRENT.get() == Boolean.TRUE;
    }

    static void setCurrent(boolean current) {
        CURRENT.set(current);
        if (current) {
            GLESCapabilities capabilities = CAPABILITIES.get();
            if (capabilities == null) {
                CAPABILITIES.set(GLES.createCapabilities());
            } else {
                GLES.setCapabilities(capabilities);
            }
        }
    }
}
