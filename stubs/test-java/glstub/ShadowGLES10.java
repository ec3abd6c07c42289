// Stands in for the device's GLES10 entry points under Robolectric: the few the code calls go to
// Mesa like ShadowGLES20's (in an ES 2 context the GL 1 enums only raise GL_INVALID_ENUM, as on a
// device).
package glstub;

import android.opengl.GLES10;

import org.lwjgl.opengles.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {
    @Implementation
    protected static void glEnable(int cap) {
        if (MesaGl.isCurrent()) GLES20.glEnable(cap);
    }

    @Implementation
    protected static void glDisable(int cap) {
        if (MesaGl.isCurrent()) GLES20.glDisable(cap);
    }

    @Implementation
    protected static void glHint(int target, int mode) {
        if (MesaGl.isCurrent()) GLES20.glHint(target, mode);
    }
}
