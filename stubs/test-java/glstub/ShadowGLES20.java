// Stands in for the device's OpenGL ES 2 driver (android.opengl.GLES20) under Robolectric: every
// GLES20 call the code makes goes to Mesa's llvmpipe through LWJGL (see MesaGl), so shaders run
// and glReadPixels returns what was drawn. Without a current context a call does nothing, as on
// a device. Pointer arguments take direct buffers, and heap ByteBuffers where the call copies.
package glstub;

import android.opengl.GLES20;

import org.lwjgl.BufferUtils;
import org.lwjgl.system.MemoryUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.ref.Reference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.lwjgl.opengles.GLES20.*;

@Implements(GLES20.class)
public class ShadowGLES20 {

    private static boolean off() {
        return !MesaGl.isCurrent();
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glActiveTexture(texture);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glAttachShader(program, shader);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glBindFramebuffer(target, framebuffer);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glBindTexture(target, texture);
    }

    @Implementation
    protected static void glBlendFunc(int sfactor, int dfactor) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glBlendFunc(sfactor, dfactor);
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        if (off()) return 0;
        return org.lwjgl.opengles.GLES20.glCheckFramebufferStatus(target);
    }

    @Implementation
    protected static void glClear(int mask) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glClear(mask);
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glClearColor(red, green, blue, alpha);
    }

    @Implementation
    protected static void glCompileShader(int shader) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glCompileShader(shader);
    }

    @Implementation
    protected static int glCreateProgram() {
        if (off()) return 0;
        return org.lwjgl.opengles.GLES20.glCreateProgram();
    }

    @Implementation
    protected static int glCreateShader(int type) {
        if (off()) return 0;
        return org.lwjgl.opengles.GLES20.glCreateShader(type);
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glDeleteFramebuffers(Arrays.copyOfRange(framebuffers, offset, offset + n));
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glDeleteProgram(program);
    }

    @Implementation
    protected static void glDeleteShader(int shader) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glDeleteShader(shader);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glDeleteTextures(Arrays.copyOfRange(textures, offset, offset + n));
    }

    @Implementation
    protected static void glDisable(int cap) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glDisable(cap);
    }

    @Implementation
    protected static void glDisableVertexAttribArray(int index) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glDisableVertexAttribArray(index);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glDrawArrays(mode, first, count);
    }

    @Implementation
    protected static void glEnable(int cap) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glEnable(cap);
    }

    @Implementation
    protected static void glEnableVertexAttribArray(int index) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glEnableVertexAttribArray(index);
    }

    @Implementation
    protected static void glFinish() {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glFinish();
    }

    @Implementation
    protected static void glFlush() {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glFlush();
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        if (off()) return;
        // A negative n throws NegativeArraySizeException here, where GLES20 throws
        // IllegalArgumentException; glGenTextures below does the same.
        int[] ids = new int[n];
        org.lwjgl.opengles.GLES20.glGenFramebuffers(ids);
        System.arraycopy(ids, 0, framebuffers, offset, n);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        if (off()) return;
        int[] ids = new int[n];
        org.lwjgl.opengles.GLES20.glGenTextures(ids);
        System.arraycopy(ids, 0, textures, offset, n);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        if (off()) return -1;
        return org.lwjgl.opengles.GLES20.glGetAttribLocation(program, name);
    }

    @Implementation
    protected static int glGetError() {
        if (off()) return GL_NO_ERROR;
        return org.lwjgl.opengles.GLES20.glGetError();
    }

    @Implementation
    protected static void glGetFramebufferAttachmentParameteriv(int target, int attachment, int pname, int[] params, int offset) {
        if (off()) return;
        int[] value = new int[1];
        org.lwjgl.opengles.GLES20.glGetFramebufferAttachmentParameteriv(target, attachment, pname, value);
        params[offset] = value[0];
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (off()) return;
        int[] values = new int[16];
        org.lwjgl.opengles.GLES20.glGetIntegerv(pname, values);
        // Only these pnames copy more than one value. Any other pname copies just the first,
        // including four-value ones such as GL_COLOR_CLEAR_VALUE and GL_BLEND_COLOR, where GLES20
        // writes all of them.
        int count = pname == GL_VIEWPORT || pname == GL_SCISSOR_BOX || pname == GL_COLOR_WRITEMASK ? 4
                : pname == GL_MAX_VIEWPORT_DIMS || pname == GL_ALIASED_LINE_WIDTH_RANGE
                || pname == GL_ALIASED_POINT_SIZE_RANGE || pname == GL_DEPTH_RANGE ? 2 : 1;
        System.arraycopy(values, 0, params, offset, count);
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        if (off()) return "";
        return org.lwjgl.opengles.GLES20.glGetProgramInfoLog(program);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        if (off()) return;
        int[] value = new int[1];
        org.lwjgl.opengles.GLES20.glGetProgramiv(program, pname, value);
        params[offset] = value[0];
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        if (off()) return "";
        return org.lwjgl.opengles.GLES20.glGetShaderInfoLog(shader);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        if (off()) return;
        int[] value = new int[1];
        org.lwjgl.opengles.GLES20.glGetShaderiv(shader, pname, value);
        params[offset] = value[0];
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        if (off()) return -1;
        return org.lwjgl.opengles.GLES20.glGetUniformLocation(program, name);
    }

    @Implementation
    protected static void glHint(int target, int mode) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glHint(target, mode);
    }

    @Implementation
    protected static void glLinkProgram(int program) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glLinkProgram(program);
    }

    @Implementation
    protected static void glPixelStorei(int pname, int param) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glPixelStorei(pname, param);
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        if (off()) return;
        if (pixels.isDirect()) {
            nglReadPixels(x, y, width, height, format, type, MemoryUtil.memAddress(pixels));
            return;
        }
        // A heap buffer must be a ByteBuffer here, or the cast throws ClassCastException; GLES20
        // also takes heap buffers of other types, such as an IntBuffer backed by an array.
        ByteBuffer heap = (ByteBuffer) pixels;
        ByteBuffer copy = BufferUtils.createByteBuffer(heap.remaining());
        nglReadPixels(x, y, width, height, format, type, MemoryUtil.memAddress(copy));
        heap.duplicate().put(copy);
        Reference.reachabilityFence(copy);
    }

    @Implementation
    protected static void glShaderSource(int shader, String string) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glShaderSource(shader, string);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        if (off()) return;
        // As in glReadPixels, a heap buffer that is not a ByteBuffer throws ClassCastException in
        // direct, where GLES20 takes it.
        Buffer data = direct(pixels);
        nglTexImage2D(target, level, internalformat, width, height, border, format, type, data == null ? 0L : MemoryUtil.memAddress(data));
        Reference.reachabilityFence(data);
    }

    @Implementation
    protected static void glTexParameterf(int target, int pname, float param) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glTexParameterf(target, pname, param);
    }

    @Implementation
    protected static void glTexParameteri(int target, int pname, int param) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glTexParameteri(target, pname, param);
    }

    @Implementation
    protected static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
                                          int format, int type, Buffer pixels) {
        if (off()) return;
        Buffer data = direct(pixels);
        nglTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, data == null ? 0L : MemoryUtil.memAddress(data));
        Reference.reachabilityFence(data);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glUniform1f(location, x);
    }

    @Implementation
    protected static void glUniform1fv(int location, int count, float[] v, int offset) {
        if (off()) return;
        // Arrays.copyOfRange pads a short array with zeros, where GLES20 throws
        // IllegalArgumentException when fewer than count values follow offset. The other fv calls
        // and glUniformMatrix4fv behave alike with 2, 3, 4 or 16 values per count; for example,
        // glUniform4fv with count 2 on a 5-value array sends 3 zero floats.
        org.lwjgl.opengles.GLES20.glUniform1fv(location, Arrays.copyOfRange(v, offset, offset + count));
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glUniform1i(location, x);
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glUniform2f(location, x, y);
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, float[] v, int offset) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glUniform2fv(location, Arrays.copyOfRange(v, offset, offset + 2 * count));
    }

    @Implementation
    protected static void glUniform3fv(int location, int count, float[] v, int offset) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glUniform3fv(location, Arrays.copyOfRange(v, offset, offset + 3 * count));
    }

    @Implementation
    protected static void glUniform4fv(int location, int count, float[] v, int offset) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glUniform4fv(location, Arrays.copyOfRange(v, offset, offset + 4 * count));
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glUniformMatrix4fv(location, transpose, Arrays.copyOfRange(value, offset, offset + 16 * count));
    }

    @Implementation
    protected static void glUseProgram(int program) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glUseProgram(program);
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
        if (off()) return;
        nglVertexAttribPointer(indx, size, type, normalized, stride, MemoryUtil.memAddress(ptr));
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        if (off()) return;
        org.lwjgl.opengles.GLES20.glViewport(x, y, width, height);
    }

    /**
     * A heap ByteBuffer is copied into a direct one; null and direct buffers are returned as they are.
     */
    private static Buffer direct(Buffer pixels) {
        if (pixels == null || pixels.isDirect()) return pixels;
        ByteBuffer copy = BufferUtils.createByteBuffer(((ByteBuffer) pixels).remaining());
        copy.put(((ByteBuffer) pixels).duplicate()).flip();
        return copy;
    }
}
