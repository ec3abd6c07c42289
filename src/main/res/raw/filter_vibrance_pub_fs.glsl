// intensity 0..1 raises each pixel's saturation (max - min) by the tone curve through (xs, ys)
// with slopes ms (monotone cubic Hermite, values 0..255), taken at the saturation of the blurred
// copy in unit 1, so fine detail keeps its contrast; the curve lifts low values the most, so dull
// colours gain the most and greys stay grey. intensity -1..0 mutes the dull colours, the more the
// duller.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform float xs[7];
uniform float ys[7];
uniform float ms[7];
uniform float intensity;

float curve(float x) {
    float y = x;
    for (int i = 0; i < 6; i++) {
        if (x >= xs[i] && x <= xs[i + 1] && xs[i + 1] > xs[i]) {
            float h = xs[i + 1] - xs[i];
            float t = (x - xs[i]) / h;
            float t2 = t * t;
            float t3 = t2 * t;
            y = (2.0 * t3 - 3.0 * t2 + 1.0) * ys[i] + (t3 - 2.0 * t2 + t) * h * ms[i]
                    + (-2.0 * t3 + 3.0 * t2) * ys[i + 1] + (t3 - t2) * h * ms[i + 1];
        }
    }
    return y;
}

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);
    vec4 blurred = texture2D(inputImageTexture2, textureCoordinate);
    vec3 b = blurred.a > 0.0 ? blurred.rgb / blurred.a : vec3(0.0);
    vec3 weights = vec3(0.299, 0.587, 0.114);
    vec3 result;
    if (intensity >= 0.0) {
        float saturation = max(b.r, max(b.g, b.b)) - min(b.r, min(b.g, b.b));
        vec3 grey = vec3(dot(c, weights));
        result = grey + (c - grey) * (curve(saturation * 255.0) / 255.0 / max(saturation, 0.004));
    } else {
        float saturation = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
        result = mix(c, vec3(dot(c, weights)), -intensity * (1.0 - saturation));
    }
    gl_FragColor = vec4(clamp(result, 0.0, 1.0) * color.a, color.a);
}
