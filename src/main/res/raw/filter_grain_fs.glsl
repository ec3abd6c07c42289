// Adds monochrome noise, grain (0..0.25) at its strongest, the same for every draw of one pixel.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float grain;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);
    float noise = fract(sin(dot(textureCoordinate, vec2(12.9898, 78.233))) * 43758.5453) - 0.5;
    gl_FragColor = vec4(clamp(c + noise * 2.0 * grain, 0.0, 1.0) * color.a, color.a);
}
