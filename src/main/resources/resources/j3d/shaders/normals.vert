#version 110
// Normals pass of the post-processing: eye-space normal of each vertex.
varying vec3 normal;

void main()
{
    normal = normalize(gl_NormalMatrix * gl_Normal);
    gl_Position = ftransform();
}
