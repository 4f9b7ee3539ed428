#version 110
// Normal shading: passes the eye-space normal on to be shown as a colour.
varying vec3 normal;

void main()
{
    normal = normalize(gl_NormalMatrix * gl_Normal);
    gl_Position = ftransform();
}
