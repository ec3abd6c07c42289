// The blurred picture (unit 0) with the blur shape's outline over it: a white line where the
// sharp part ends, a fainter one where the soft band ends (uniforms as in blur_shape_fs). Drawn
// with flipped texture coordinates: the picture is read back upright.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 uSize;
uniform float uSmooth;
uniform vec2 uCenter;
uniform float uScaleX;
uniform float uScaleY;
uniform float uRotate;
uniform float uType;

void main() {
    vec2 p = vec2(textureCoordinate.x, 1.0 - textureCoordinate.y);
    vec4 color = texture2D(inputImageTexture, p);
    if (uScaleX > 0.0) {
        vec2 d = (p - uCenter) * uSize;
        float a = (uRotate - 0.5) * 6.2831853;
        d = vec2(d.x * cos(a) - d.y * sin(a), d.x * sin(a) + d.y * cos(a));
        float dist = uType < 0.5 ? length(d) : abs(d.y);
        float r = min(uSize.x, uSize.y) / 6.0 * (uType < 0.5 ? uScaleX : uScaleY);
        float inner = 1.0 - smoothstep(1.0, 2.0, abs(dist - r));
        float outer = 0.5 * (1.0 - smoothstep(0.5, 1.5, abs(dist - r * (1.0 + uSmooth))));
        color = mix(color, vec4(1.0), max(inner, outer) * 0.8);
    }
    gl_FragColor = color;
}
