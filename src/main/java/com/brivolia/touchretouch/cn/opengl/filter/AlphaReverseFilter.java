/*
 * Builds a GL program from the shared one-input vertex shader and the alpha_reverse fragment
 * shader, looks up its texture-coordinate attribute and image sampler locations, and deletes the
 * program on release; a static counter goes up with each construction and down with each release.
 */
package com.brivolia.touchretouch.cn.opengl.filter;

import android.opengl.GLES20;
import android.util.Log;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

public class AlphaReverseFilter {
    private static int instanceCount = 0;

    private int programId = -1;
    private int texCoordAttrib;
    private int imageTextureUniform;

    public AlphaReverseFilter() {
        String vertexSource = GlBuffers.readRawResource(R.raw.one_input_vs);
        String fragSource = GlBuffers.readRawResource(R.raw.alpha_reverse);
        programId = GlBuffers.createProgram(vertexSource, fragSource);

        // position的位置只查询，结果不保存
        GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");

        // GL returns -1 for a name the linked program does not use, and uploads to location -1 are
        // silently ignored.
        imageTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");

        instanceCount++;
        Log.e("JYIAlphaReverseFilter", "JYIAlphaReverseFilter: " + programId + "/" + texCoordAttrib + "//" + imageTextureUniform + "//");
    }

    public void release() {
        // Every release decrements the shared count and deletes only this instance's own program.
        --instanceCount;
        if (programId == -1)
            return;
        GLES20.glDeleteProgram(programId);
        programId = -1;
    }

}
