// The detail layer for the structure filter: the picture minus its local mean (5x5 samples bstep
// pixels apart), stored around 0.5 so it fits an 8-bit texture.
precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 u_Size;   // output size in pixels
uniform float bstep;   // sample spacing in pixels

void main() {
    vec2 texel = bstep / u_Size;
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 sum = vec3(0.0);
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texel).rgb;
        }
    }
    gl_FragColor = vec4(clamp(color.rgb - sum / 25.0 + 0.5, 0.0, 1.0), 1.0);
}
