// Blur pass 1: the picture (unit 0) with, in alpha, the share of the blur each pixel takes: 0
// inside the shape (kept sharp), 1 outside it, a smooth step across a band uSmooth times the
// shape's size wide. uReverse swaps inside and outside; uScaleX 0 means no shape: all blurred.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 uSize;       // target size in pixels
uniform float uSmooth;    // width of the soft band, as a share of the shape's size
uniform vec2 uCenter;     // shape centre, 0..1 from the view's bottom-left corner
uniform float uScaleX;    // 1: a circle a third of the shorter side across, or a strip as high
uniform float uScaleY;
uniform float uRotate;    // 0.5 upright, 1.0 more per full turn
uniform float uDebug;     // 1: the shape's edge takes the blur too, marking it while editing
uniform float uReverse;   // 1: blur inside, keep outside
uniform float uType;      // 0 circle, 1 strip

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float weight = 1.0;
    if (uScaleX > 0.0) {
        // The picture's first row is at t = 0 and shows at the top of the view.
        vec2 d = (vec2(textureCoordinate.x, 1.0 - textureCoordinate.y) - uCenter) * uSize;
        float a = (uRotate - 0.5) * 6.2831853;
        d = vec2(d.x * cos(a) - d.y * sin(a), d.x * sin(a) + d.y * cos(a));
        float dist = uType < 0.5 ? length(d) : abs(d.y);
        float r = min(uSize.x, uSize.y) / 6.0 * (uType < 0.5 ? uScaleX : uScaleY);
        weight = smoothstep(r, r * (1.0 + uSmooth) + 0.5, dist);
        if (uReverse > 0.5) weight = 1.0 - weight;
        if (uDebug > 0.5 && abs(dist - r) < 1.0) weight = 1.0;
    }
    gl_FragColor = vec4(color.rgb, weight);
}
