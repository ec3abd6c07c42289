// Blur pass 3: the pass-2 picture (unit 0) blurred across the direction uAngle (0: down), as pass
// 2 does, so the colour is blurred both ways. Alpha is pass 1's blur share (unit 1), unblurred.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform vec2 uSize;       // target size in pixels
uniform float uIndensity; // blur radius in pixels
uniform float uAngle;     // radians

void main() {
    vec2 step = vec2(-sin(uAngle), cos(uAngle)) * uIndensity / 6.0 / uSize;
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -6; i <= 6; i++) {
        float w = exp(-float(i * i) / 18.0);
        sum += texture2D(inputImageTexture, textureCoordinate + float(i) * step) * w;
        total += w;
    }
    gl_FragColor = vec4(sum.rgb / total, texture2D(inputImageTexture2, textureCoordinate).a);
}
