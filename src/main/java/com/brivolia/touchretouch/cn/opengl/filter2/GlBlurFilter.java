/*
 * Blurs a texture with one shader pair run twice by TwoPassFilter. The vertex shader spreads nine
 * sample coordinates along a step vector, and the fragment shader sums those samples with fixed
 * weights. getHorizontalOffset and getVerticalOffset give TwoPassFilter the spacing between taps
 * for each pass.
 */
package com.brivolia.touchretouch.cn.opengl.filter2;

/**
 * Separable Gaussian blur: a horizontal pass, then a vertical one, 9 taps each, blurSize pixels
 * apart.
 */
public class GlBlurFilter extends TwoPassFilter {
    /**
     * Sample i sits (i - 4) steps from the pixel, so index 4 is the pixel itself and indices 0 and
     * 8 are four steps out on either side, along the vector built from the two offset uniforms.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform float texelWidthOffset;\n"
            + "uniform float texelHeightOffset;\n"
            + "varying vec2 blurCoordinates[9];\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    vec2 step = vec2(texelWidthOffset, texelHeightOffset);\n"
            + "    for (int i = 0; i < 9; i++) {\n"
            + "        blurCoordinates[i] = inputTextureCoordinate.xy + float(i - 4) * step;\n"
            + "    }\n"
            + "}";
    /**
     * The weights add up to one, 0.18 + 2 × (0.15 + 0.12 + 0.09 + 0.05) = 1.00, so flat areas keep
     * their colour and overall brightness is unchanged.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "varying vec2 blurCoordinates[9];\n"
            + "void main() {\n"
            + "    vec4 sum = texture2D(inputImageTexture, blurCoordinates[4]) * 0.18;\n"
            + "    sum += (texture2D(inputImageTexture, blurCoordinates[3]) + texture2D(inputImageTexture, blurCoordinates[5])) * 0.15;\n"
            + "    sum += (texture2D(inputImageTexture, blurCoordinates[2]) + texture2D(inputImageTexture, blurCoordinates[6])) * 0.12;\n"
            + "    sum += (texture2D(inputImageTexture, blurCoordinates[1]) + texture2D(inputImageTexture, blurCoordinates[7])) * 0.09;\n"
            + "    sum += (texture2D(inputImageTexture, blurCoordinates[0]) + texture2D(inputImageTexture, blurCoordinates[8])) * 0.05;\n"
            + "    gl_FragColor = sum;\n"
            + "}";

    /**
     * Both directions use the same spacing, and the outermost taps lie four times this far from
     * the centre.
     */
    private final float blurSize;

    public GlBlurFilter(float blurSize) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        this.blurSize = blurSize;
    }

    @Override
    public float getHorizontalOffset() {
        return blurSize;
    }

    @Override
    public float getVerticalOffset() {
        return blurSize;
    }
}
