// Blur pass 4: the picture (unit 0) and its blurred copy from pass 3 (unit 2) mixed by the blur
// share pass 3 carries in alpha. Pass 2's output (unit 1) is already inside pass 3's.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture3;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec4 blurred = texture2D(inputImageTexture3, textureCoordinate);
    gl_FragColor = vec4(mix(color.rgb, blurred.rgb, blurred.a), color.a);
}
