#version 110
// Shows each pixel's normal as a colour: x, y, z from -1..1 to red, green, blue 0..1.
varying vec3 normal;

void main()
{
    gl_FragColor = vec4(normalize(normal) * 0.5 + 0.5, 1.0);
}
