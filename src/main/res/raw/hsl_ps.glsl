// Hue, saturation and lightness per colour band. u_Params holds one (h, s, l) per band, each
// 0..1 with 0.5 for no change, in the order red, orange, yellow, green, aqua, blue, purple,
// magenta; the bands are centred at 0, 30, 60, 120, 180, 240, 270 and 300 degrees and fade into
// their neighbours. h turns the hue up to 30 degrees either way, s scales saturation from 0 to
// twice, l lightens or darkens by up to 0.25 (less for weak colours, none for grey).
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec3 u_Params[8];

vec3 rgbToHsl(vec3 c) {
    float maxC = max(c.r, max(c.g, c.b));
    float minC = min(c.r, min(c.g, c.b));
    float l = (maxC + minC) * 0.5;
    float d = maxC - minC;
    if (d <= 0.0) {
        return vec3(0.0, 0.0, l);
    }
    float s = d / (1.0 - abs(2.0 * l - 1.0));
    float h;
    if (maxC == c.r) {
        h = mod((c.g - c.b) / d, 6.0);
    } else if (maxC == c.g) {
        h = (c.b - c.r) / d + 2.0;
    } else {
        h = (c.r - c.g) / d + 4.0;
    }
    return vec3(h / 6.0, s, l);
}

vec3 hslToRgb(vec3 hsl) {
    float c = (1.0 - abs(2.0 * hsl.z - 1.0)) * hsl.y;
    vec3 rgb = clamp(abs(mod(hsl.x * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
    return hsl.z + c * (rgb - 0.5);
}

float bandCenter(int i) {
    if (i == 0) return 0.0;
    if (i == 1) return 30.0;
    if (i == 2) return 60.0;
    if (i == 3) return 120.0;
    if (i == 4) return 180.0;
    if (i == 5) return 240.0;
    if (i == 6) return 270.0;
    return 300.0;
}

float bandWeight(int i, float hue) {
    float center = bandCenter(i);
    float lower = i == 0 ? 60.0 : center - bandCenter(i - 1);
    float upper = i == 7 ? 60.0 : bandCenter(i + 1) - center;
    float d = hue - center;
    if (d > 180.0) d -= 360.0;
    if (d < -180.0) d += 360.0;
    return d < 0.0 ? max(0.0, 1.0 + d / lower) : max(0.0, 1.0 - d / upper);
}

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);
    vec3 hsl = rgbToHsl(clamp(c, 0.0, 1.0));
    vec3 shift = vec3(0.0);
    for (int i = 0; i < 8; i++) {
        shift += bandWeight(i, hsl.x * 360.0) * (u_Params[i] - 0.5);
    }
    float s = hsl.y;
    hsl.x = fract(hsl.x + shift.x / 6.0);
    hsl.y = clamp(s * (1.0 + 2.0 * shift.y), 0.0, 1.0);
    hsl.z = clamp(hsl.z + 0.5 * shift.z * s, 0.0, 1.0);
    gl_FragColor = vec4(hslToRgb(hsl) * color.a, color.a);
}
