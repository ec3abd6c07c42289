/*
 * Prepares the first pass of the StructureBlc effect, whose result StructureBlcFilter caches. It
 * draws with a passthrough vertex shader and the structure_blc_diff fragment shader from raw
 * resources. It feeds that shader the output size and a sampling step, and onInit must run first
 * so the uniform locations are valid when onOutputSizeChanged uploads them.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

public class StructureBlcDiffFilter extends GlShaderFilter {

    private int bstepLocation;


    private int sizeLocation;

    public StructureBlcDiffFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlBuffers.readRawResource(R.raw.filter_structure_blc_diff_fs));
    }

    @Override
    public void onInit() {
        super.onInit();
        sizeLocation = GLES20.glGetUniformLocation(getProgram(), "u_Size");
        bstepLocation = GLES20.glGetUniformLocation(getProgram(), "bstep");
    }

    @Override
    public void onOutputSizeChanged(int outWidth, int outHeight) {
        super.onOutputSizeChanged(outWidth, outHeight);
        setFloatVec2(sizeLocation, new float[]{outWidth, outHeight});

        int s = Math.max(outWidth, outHeight);
        // s / 500 is integer division, so the step rises by whole units for each 500 px of the
        // longer side and never drops below 1: 1920x1080 gives 3.0, while 400x300 gives 1.0.
        float bStep = Math.max(s / 500, 1f);
        setFloat(bstepLocation, bStep);
    }
}
