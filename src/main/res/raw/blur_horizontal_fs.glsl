// Blur pass 2: the pass-1 picture (unit 0) blurred along the direction uAngle (0: across),
// uIndensity pixels to either side, with Gaussian weights. 0 pixels leaves it as it is.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 uSize;       // target size in pixels
uniform float uIndensity; // blur radius in pixels
uniform float uAngle;     // radians

void main() {
    vec2 step = vec2(cos(uAngle), sin(uAngle)) * uIndensity / 6.0 / uSize;
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -6; i <= 6; i++) {
        float w = exp(-float(i * i) / 18.0);
        sum += texture2D(inputImageTexture, textureCoordinate + float(i) * step) * w;
        total += w;
    }
    gl_FragColor = sum / total;
}
