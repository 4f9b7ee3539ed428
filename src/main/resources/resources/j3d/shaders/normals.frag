#version 110
// Writes the eye-space normal packed as n * 0.5 + 0.5; postProc.frag unpacks it.
varying vec3 normal;

void main()
{
    gl_FragColor = vec4(normalize(normal) * 0.5 + 0.5, 1.0);
}
