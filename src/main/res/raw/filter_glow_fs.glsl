// Lays the blurred copy in unit 3 over the picture in screen mode, intensity (0..0.6) strong,
// so light parts spill a soft glow around them.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float intensity;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);
    vec4 blurred = texture2D(inputImageTexture2, textureCoordinate);
    vec3 b = blurred.a > 0.0 ? blurred.rgb / blurred.a : vec3(0.0);
    gl_FragColor = vec4((1.0 - (1.0 - c) * (1.0 - b * intensity)) * color.a, color.a);
}
