// Unsharp mask with the four neighbours: sharpness above 0 sharpens, below 0 softens (-3 gives
// the plain neighbour average).
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float sharpness;          // -3..3
uniform float imageWidthFactor;   // output width in pixels
uniform float imageHeightFactor;  // output height in pixels
uniform float radius;             // neighbour distance beyond one pixel, in pixels

void main() {
    vec2 step = (1.0 + radius) / vec2(imageWidthFactor, imageHeightFactor);
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec4 around = (texture2D(inputImageTexture, textureCoordinate - vec2(step.x, 0.0))
            + texture2D(inputImageTexture, textureCoordinate + vec2(step.x, 0.0))
            + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, step.y))
            + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, step.y))) * 0.25;
    vec3 rgb = sharpness >= 0.0
            ? color.rgb + (color.rgb - around.rgb) * sharpness
            : mix(color.rgb, around.rgb, min(-sharpness / 3.0, 1.0));
    gl_FragColor = vec4(clamp(rgb, 0.0, color.a), color.a);
}
