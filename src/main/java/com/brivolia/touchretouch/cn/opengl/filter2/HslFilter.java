/*
 * Runs the hsl_ps fragment shader over a pass-through vertex shader. On every draw it sends the
 * array given to setValues as the vec3 array uniform u_Params.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

public class HslFilter extends GlShaderFilter {

    private int valuesLocation;
    private float[] values;

    public HslFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlBuffers.readRawResource(R.raw.hsl_ps));
    }

    @Override
    protected void onDrawSetup() {
        super.onDrawSetup();
        // values must be set before the first draw. Its length / 3 vec3 entries are sent, so a
        // length of 9 sends three, and a length of 10 also sends three, dropping the last float.
        GLES20.glUniform3fv(valuesLocation,values.length/3, values,0);
    }

    @Override
    public void onInit() {
        super.onInit();
        valuesLocation = GLES20.glGetUniformLocation(getProgram(),"u_Params");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }


    public void setValues(float[] values) {
        this.values = values;
    }


}
