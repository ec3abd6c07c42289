// saturation 0 gives grey, 1 the picture as it is, 2 twice as colourful.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float saturation;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));
    gl_FragColor = vec4(clamp(mix(vec3(luminance), color.rgb, saturation), 0.0, color.a), color.a);
}
