// One brush dab on a mask. The output is the mask (unit 1) with a round dab at currPoint:
// mode 0 erases it towards clear, mode 1 restores it towards opaque black. The picture (unit 0)
// is read only by the smart brush.
precision highp float;
varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform vec2 currPoint;   // dab centre, 0..1 from the picture's top-left corner
uniform float radius;     // in picture widths
uniform float ratio;      // width / height
uniform int mode;         // 0 erase, 1 restore
uniform int smart;        // 1: only where the colour is close to the colour under the centre
uniform float hardness;   // share of the radius painted at full strength, 0..1
uniform float alpha;      // dab strength, 0..1

void main() {
    vec4 mask = texture2D(inputImageTexture2, textureCoordinate2);
    vec2 d = textureCoordinate - currPoint;
    d.y /= ratio;
    float strength = 0.0;
    if (radius > 0.0) {
        strength = alpha * (1.0 - smoothstep(radius * min(hardness, 0.999), radius, length(d)));
    }
    if (smart == 1) {
        vec3 here = texture2D(inputImageTexture, textureCoordinate).rgb;
        vec3 centre = texture2D(inputImageTexture, currPoint).rgb;
        strength *= 1.0 - smoothstep(0.1, 0.3, distance(here, centre));
    }
    vec4 target = mode == 0 ? vec4(0.0) : vec4(0.0, 0.0, 0.0, 1.0);
    gl_FragColor = mix(mask, target, strength);
}
