// Reverses a mask: opaque black where the input is clear, clear where it is opaque.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main() {
    float alpha = texture2D(inputImageTexture, textureCoordinate).a;
    gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0 - alpha);
}
