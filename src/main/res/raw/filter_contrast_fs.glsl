// contrast scales each channel's distance from mid grey: 1 keeps the picture, 0.5 halves it,
// 1.5 raises it by half.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float contrast;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);
    gl_FragColor = vec4(clamp((c - 0.5) * contrast + 0.5, 0.0, 1.0) * color.a, color.a);
}
