// Two input pictures. vertexMatrix moves the quad; texMatrix maps both sets of texture
// coordinates (GlBuffers.FLIP_MATRIX turns t into 1 - t).
attribute vec4 position;
attribute vec4 inputTextureCoordinate;
attribute vec4 inputTextureCoordinate2;
uniform mat4 texMatrix;
uniform mat4 vertexMatrix;
varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;

void main() {
    gl_Position = vertexMatrix * position;
    textureCoordinate = (texMatrix * vec4(inputTextureCoordinate.xy, 0.0, 1.0)).xy;
    textureCoordinate2 = (texMatrix * vec4(inputTextureCoordinate2.xy, 0.0, 1.0)).xy;
}
