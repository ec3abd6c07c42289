/*
 * Sharpens the image with the filter_sharpen_fs shader. onDrawSetup writes the sharpness and
 * radius uniforms on every draw, and onOutputSizeChanged writes the output width and height once
 * per size change. setProgress and setRadius only store values, which the shader sees from the
 * next draw.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

import android.opengl.GLES20;

import com.brivolia.touchretouch.cn.R;
import com.brivolia.touchretouch.cn.opengl.filter.GlShaderFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.FloatBuffer;

public class SharpenFilter extends GlShaderFilter {
    private int sharpnessLocation;
    /**
     * Radius starts at 0.3 and sharpness at 0, and both reach the shader only at draw time.
     */
    private float radius = 0.3f;
    private float sharpness = 0.0f;
    private int imageWidthLocation;
    private int imageHeightLocation;
    private int radiusLocation;

    public SharpenFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n   textureCoordinate = inputTextureCoordinate.xy;\n}",
                GlBuffers.readRawResource(R.raw.filter_sharpen_fs));
    }

    private void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        return super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    @Override
    protected void onDrawSetup() {
        // Only sharpness and radius are sent here; the image size factors are sent when the output
        // size changes.
        setFloat(sharpnessLocation, sharpness);
        setFloat(radiusLocation, radius);
    }

    @Override
    public void onInit() {
        super.onInit();
        sharpnessLocation = GLES20.glGetUniformLocation(getProgram(), "sharpness");
        imageWidthLocation = GLES20.glGetUniformLocation(getProgram(), "imageWidthFactor");
        imageHeightLocation = GLES20.glGetUniformLocation(getProgram(), "imageHeightFactor");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Reassigns the current values; nothing is uploaded until the next draw.
        setSharpness(sharpness);
        setRadius(radius);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Uniform writes go to the program in use, so this program is made current before the size
        // is written.
        GLES20.glUseProgram(getProgram());
        // The raw pixel counts are sent as floats, so a width of 1080 arrives as 1080.0.
        setFloat(imageWidthLocation, width);
        setFloat(imageHeightLocation, height);
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Passes the bounds -3 and 3 to range; the default sharpness of 0 sits in the middle.
        setSharpness(range(progress, -3.0f, 3.0f));
    }

    public void setRadius(float radius){
        this.radius = radius;
    }
}
