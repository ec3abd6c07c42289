// Turns every colour's hue by hueAdjust radians, keeping its brightness: the (I, Q) chroma of
// the YIQ colour space is rotated.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float hueAdjust;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float y = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    float i = dot(color.rgb, vec3(0.596, -0.274, -0.322));
    float q = dot(color.rgb, vec3(0.211, -0.523, 0.312));
    float c = cos(hueAdjust);
    float s = sin(hueAdjust);
    float i2 = i * c - q * s;
    float q2 = i * s + q * c;
    vec3 rgb = vec3(y + 0.956 * i2 + 0.621 * q2,
                    y - 0.272 * i2 - 0.647 * q2,
                    y - 1.106 * i2 + 1.703 * q2);
    gl_FragColor = vec4(clamp(rgb, 0.0, color.a), color.a);
}
