// Passes each colour channel through the tone curve in unit 1: a one-row texture whose red at
// x is the output for the input x. ShadowHighlightFilter builds the curve from uShadows and
// uHighlights (0.5 each gives the straight line).
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float uShadows;
uniform float uHighlights;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);
    c = vec3(texture2D(inputImageTexture2, vec2(c.r, 0.5)).r,
             texture2D(inputImageTexture2, vec2(c.g, 0.5)).r,
             texture2D(inputImageTexture2, vec2(c.b, 0.5)).r);
    gl_FragColor = vec4(c * color.a, color.a);
}
