#version 110
// Writes the closeness 1 - depth, packed over red, green and blue for 24 bits of precision, so
// the cleared (black) background reads as farthest of all; postProc.frag unpacks it.
varying float depth;

void main()
{
    float closeness = clamp(1.0 - depth, 1.0 / 255.0, 0.999);
    vec3 enc = fract(closeness * vec3(1.0, 255.0, 65025.0));
    enc -= enc.yzz * vec3(1.0 / 255.0, 1.0 / 255.0, 0.0);
    gl_FragColor = vec4(enc, 1.0);
}
