package com.brivolia.touchretouch.cn.opengl.filter;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters in order, each reading the previous one's output. Every pass but the last
 * draws into a framebuffer of the group's output size; the last draws into the target the caller
 * bound, or into one more framebuffer when drawToScreen is false.
 */
public class FilterGroup2 extends GlShaderFilter {
    private final List<GlShaderFilter> filters;
    private final List<FrameBuffer> frameBuffers = new ArrayList<>();

    /**
     * filters may be null for an empty group.
     */
    public FilterGroup2(List<GlShaderFilter> filters) {
        super(null, null, false);
        this.filters = filters != null ? filters : new ArrayList<GlShaderFilter>();
    }

    public void addFilter(GlShaderFilter filter) {
        filters.add(filter);
    }

    public List<GlShaderFilter> getFilters() {
        return filters;
    }

    /**
     * The group has no program of its own; its filters build theirs.
     */
    @Override
    public void onInit() {
        for (GlShaderFilter filter : filters) {
            filter.onInit();
        }
    }

    @Override
    public void onInitialized() {
        for (GlShaderFilter filter : filters) {
            filter.onInitialized();
        }
    }

    @Override
    public void onDestroy() {
        for (GlShaderFilter filter : filters) {
            filter.destroy();
        }
        for (FrameBuffer frameBuffer : frameBuffers) {
            frameBuffer.release();
        }
        frameBuffers.clear();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (GlShaderFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    /**
     * The first pass uses the given buffers, later passes the GlBuffers defaults. Returns the
     * last pass's result: its own framebuffer's texture when drawToScreen is false, else what the
     * last filter's onDrawFrame returns. The caller's framebuffer binding and viewport are put
     * back.
     */
    @Override
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        int[] target = new int[1];
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int input = textureId;
        for (int i = 0; i < filters.size(); i++) {
            GlShaderFilter filter = filters.get(i);
            FloatBuffer cube = i == 0 ? cubeBuffer : GlBuffers.VERTEX_BUFFER;
            FloatBuffer coords = i == 0 ? textureBuffer : GlBuffers.TEXTURE_BUFFER;
            if (i == filters.size() - 1 && drawToScreen) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
                GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                return filter.onDrawFrame(input, cube, coords);
            }
            if (frameBuffers.size() <= i) {
                frameBuffers.add(new FrameBuffer());
            }
            FrameBuffer frameBuffer = frameBuffers.get(i);
            frameBuffer.bind(getOutputWidth(), getOutputHeight());
            GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            filter.onDrawFrame(input, cube, coords);
            input = frameBuffer.getTexture();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        return input;
    }
}
