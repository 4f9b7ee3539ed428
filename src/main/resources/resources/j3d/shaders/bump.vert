#version 110
// Normal mapping: the light and view directions go to tangent space, built from the normal
// and the per-vertex tangent vTangent.
attribute vec3 vTangent;
varying vec3 lightDir;
varying vec3 viewDir;

void main()
{
    gl_TexCoord[0] = gl_MultiTexCoord0;
    vec3 n = normalize(gl_NormalMatrix * gl_Normal);
    vec3 t = normalize(gl_NormalMatrix * vTangent);
    vec3 b = cross(n, t);
    vec4 eye = gl_ModelViewMatrix * gl_Vertex;
    vec3 l = gl_LightSource[0].position.xyz;
    if (gl_LightSource[0].position.w != 0.0)
        l -= eye.xyz;
    vec3 v = -eye.xyz;
    lightDir = vec3(dot(l, t), dot(l, b), dot(l, n));
    viewDir = vec3(dot(v, t), dot(v, b), dot(v, n));
    gl_Position = ftransform();
}
