// Darkens towards vignetteColor with the distance from vignetteCenter: untouched up to
// vignetteStart, fully the colour from vignetteEnd on (distances in texture coordinates).
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 vignetteCenter;
uniform vec3 vignetteColor;
uniform float vignetteStart;
uniform float vignetteEnd;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float percent = smoothstep(vignetteStart, vignetteEnd, distance(textureCoordinate, vignetteCenter));
    gl_FragColor = vec4(mix(color.rgb, vignetteColor * color.a, percent), color.a);
}
