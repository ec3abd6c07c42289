package com.brivolia.touchretouch.cn.opengl.core;

import android.opengl.GLES20;

/**
 * One framebuffer object with an RGBA colour texture. Construction makes no GL call; the first
 * bind creates both on the calling thread's context.
 */
public class FrameBuffer {
    private int frameBufferId = 0;
    private int textureId = 0;
    private int width;
    private int height;
    private int previousFrameBufferId = 0;

    /**
     * Creates the texture and framebuffer on first use, re-specifies the texture when the size
     * changes (its id stays and its pixels are lost), then binds the framebuffer. The framebuffer
     * bound before (the screen's, 0, unless binds are nested) is kept for unbind. The caller sets
     * the viewport.
     */
    public void bind(int width, int height) {
        int[] bound = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        if (frameBufferId == 0) {
            textureId = TextureUtils.createTexture();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBufferId = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        } else if (width != this.width || height != this.height) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        this.width = width;
        this.height = height;
        if (bound[0] != frameBufferId) {
            previousFrameBufferId = bound[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    /**
     * Binds again at the last size.
     */
    public void rebind() {
        bind(width, height);
    }

    /**
     * Binds again the framebuffer that was bound before bind: the screen's, or an outer one when a
     * filter draws through its own FrameBuffer inside another.
     */
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFrameBufferId);
        previousFrameBufferId = 0;
    }

    /**
     * 0 until the first bind and after release.
     */
    public int getTexture() {
        return textureId;
    }

    /**
     * Deletes the framebuffer and its texture. A second call does nothing; a later bind creates
     * new ones.
     */
    public void release() {
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            frameBufferId = 0;
            textureId = 0;
        }
    }
}
