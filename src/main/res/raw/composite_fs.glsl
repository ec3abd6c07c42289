// The picture (unit 0) kept where the mask (unit 1) is opaque and cleared where it is clear.
// Colours are premultiplied, so all four channels scale by the mask's alpha.
precision mediump float;
varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float keep = texture2D(inputImageTexture2, textureCoordinate2).a;
    gl_FragColor = color * keep;
}
