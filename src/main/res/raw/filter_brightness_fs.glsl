// brightness is added to every channel: above 0 lightens, below 0 darkens (-0.25..0.25).
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float brightness;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);
    gl_FragColor = vec4(clamp(c + brightness, 0.0, 1.0) * color.a, color.a);
}
