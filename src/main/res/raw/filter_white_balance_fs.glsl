// temperature above 0 warms (more red, less blue), below 0 cools; tint above 0 moves towards
// magenta (less green), below 0 towards green. Both are -0.3..0.3.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float temperature;
uniform float tint;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 gain = vec3(1.0 + temperature + 0.5 * tint, 1.0 - tint, 1.0 - temperature + 0.5 * tint);
    gl_FragColor = vec4(clamp(color.rgb * gain, 0.0, color.a), color.a);
}
