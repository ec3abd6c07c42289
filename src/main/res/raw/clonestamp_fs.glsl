// One clone-stamp stroke segment. The output is the patch (unit 1) with the picture (unit 0),
// taken offset away, painted along the segment from points.xy to points.zw.
precision highp float;
varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform vec2 offset;      // from the clone source to the brush, 0..1 of the picture
uniform vec4 points;      // segment ends (x0, y0, x1, y1), 0..1 from the top-left corner
uniform float radius;     // in picture widths
uniform float ratio;      // height / width
uniform float opacity;    // 0..1
uniform float hardness;   // share of the radius painted at full strength, 0..1

void main() {
    vec4 patch = texture2D(inputImageTexture2, textureCoordinate2);
    vec2 scale = vec2(1.0, ratio);
    vec2 p = textureCoordinate * scale;
    vec2 a = points.xy * scale;
    vec2 ab = points.zw * scale - a;
    float len2 = dot(ab, ab);
    float h = len2 > 0.0 ? clamp(dot(p - a, ab) / len2, 0.0, 1.0) : 0.0;
    float dist = length(p - a - ab * h);
    vec2 source = textureCoordinate - offset;
    float strength = 0.0;
    if (radius > 0.0 && all(greaterThanEqual(source, vec2(0.0))) && all(lessThanEqual(source, vec2(1.0)))) {
        strength = opacity * (1.0 - smoothstep(radius * min(hardness, 0.999), radius, dist));
    }
    gl_FragColor = mix(patch, texture2D(inputImageTexture, source), strength);
}
