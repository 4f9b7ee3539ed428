#version 110
// The occlusion value in place of the colour, as a grey level.
varying float occlusion;

void main()
{
    float o = clamp(occlusion, 0.0, 1.0);
    gl_FragColor = vec4(o, o, o, 1.0);
}
