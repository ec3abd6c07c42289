// fade (0..1) lifts the blacks and lowers the whites: at 1 black becomes 0.15 and white 0.85.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float fade;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);
    gl_FragColor = vec4((c * (1.0 - 0.3 * fade) + 0.15 * fade) * color.a, color.a);
}
