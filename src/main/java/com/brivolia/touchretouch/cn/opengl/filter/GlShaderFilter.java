package com.brivolia.touchretouch.cn.opengl.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One shader pass. The program reads attributes position and inputTextureCoordinate and the
 * sampler inputImageTexture on unit 0. The program is built by init() (or onInit()) on the GL
 * thread; destroy() frees it.
 */
public class GlShaderFilter {
    private final String vertexShader;
    private final String fragmentShader;
    private final LinkedList<Runnable> pendingOnDraw = new LinkedList<>();
    private int program;
    private int positionLocation;
    private int textureCoordinateLocation;
    private int inputImageTextureLocation;
    private int outputWidth;
    private int outputHeight;
    private boolean initialized;
    protected int progress;

    /**
     * false for the filters that are more than one pass over one input picture (BitmapFilter,
     * FilterPair and their subclasses).
     */
    public boolean standardFilter;
    /**
     * Read by FilterGroup2: when false its last pass goes into a framebuffer of its own, whose
     * texture onDrawFrame returns, instead of into the target the caller bound.
     */
    public boolean drawToScreen = true;

    public GlShaderFilter(String vertexShader, String fragmentShader) {
        this(vertexShader, fragmentShader, true);
    }

    public GlShaderFilter(String vertexShader, String fragmentShader, boolean standardFilter) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.standardFilter = standardFilter;
    }

    public void init() {
        onInit();
        onInitialized();
    }

    public void onInit() {
        program = GlBuffers.createProgram(vertexShader, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        inputImageTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        initialized = true;
    }

    public void onInitialized() {
    }

    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(program);
        program = 0;
        onDestroy();
    }

    public void onDestroy() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getProgram() {
        return program;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /**
     * Draws textureId through this filter into the target the caller bound, with the viewport the
     * caller set. Returns what onDraw returns.
     */
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        return onDraw(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * Null buffers take GlBuffers.VERTEX_BUFFER and GlBuffers.TEXTURE_BUFFER. With the program in
     * use it runs onDrawSetup, binds the input to unit 0, runs onDrawArraysPre and then the queued
     * runOnDraw tasks (uniform setters included), and draws. Returns the colour texture of the bound
     * framebuffer, 0 for the screen, or -1 when the filter is not initialised.
     */
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (cubeBuffer == null) cubeBuffer = GlBuffers.VERTEX_BUFFER;
        if (textureBuffer == null) textureBuffer = GlBuffers.TEXTURE_BUFFER;
        GLES20.glUseProgram(program);
        if (!initialized) {
            return -1;
        }
        onDrawSetup();
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, cubeBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputImageTextureLocation, 0);
        onDrawArraysPre();
        runPendingOnDrawTasks();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        int[] target = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);
        if (target[0] == 0) {
            return 0;
        }
        GLES20.glGetFramebufferAttachmentParameteriv(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME, target, 0);
        return target[0];
    }

    /**
     * Per-draw uniforms, set with the program in use.
     */
    protected void onDrawSetup() {
    }

    protected void onDrawArraysPre() {
    }

    /**
     * Queues GL work for the next onDraw, on the GL thread.
     */
    protected void runOnDraw(Runnable runnable) {
        synchronized (pendingOnDraw) {
            pendingOnDraw.addLast(runnable);
        }
    }

    private void runPendingOnDrawTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingOnDraw) {
                if (pendingOnDraw.isEmpty()) return;
                task = pendingOnDraw.removeFirst();
            }
            task.run();
        }
    }

    /**
     * The uniform setters are queued like runOnDraw, so they reach this filter's program at its
     * next draw (the current one when called from onDrawSetup or onDrawArraysPre).
     */
    public void setFloat(final int location, final float value) {
        runOnDraw(() -> GLES20.glUniform1f(location, value));
    }

    public void setFloatVec2(final int location, final float[] value) {
        runOnDraw(() -> GLES20.glUniform2fv(location, 1, value, 0));
    }

    public void setFloatVec3(final int location, final float[] value) {
        runOnDraw(() -> GLES20.glUniform3fv(location, 1, value, 0));
    }

    public void setPoint(final int location, final PointF point) {
        final float[] value = {point.x, point.y};
        runOnDraw(() -> GLES20.glUniform2fv(location, 1, value, 0));
    }

    /**
     * Slider position 0..100; subclasses turn it into their value with range.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Maps progress 0..100 linearly onto start..end, e.g. 50 on 0..2 gives 1.
     */
    protected float range(int progress, float start, float end) {
        return (end - start) * progress / 100.0f + start;
    }
}
