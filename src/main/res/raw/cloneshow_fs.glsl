// The cloned patch (unit 1) laid over the picture (unit 0), premultiplied alpha.
precision mediump float;
varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;

void main() {
    vec4 picture = texture2D(inputImageTexture, textureCoordinate);
    vec4 patch = texture2D(inputImageTexture2, textureCoordinate2);
    gl_FragColor = patch + picture * (1.0 - patch.a);
}
