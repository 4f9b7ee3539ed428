#version 110
// Shows the per-vertex ambient occlusion (1 open, 0 fully occluded) that
// algorithms.AmbientOcclusion stores in the vOcclusion vertex attribute.
attribute vec3 vTangent;
attribute float vOcclusion;
varying float occlusion;

void main()
{
    occlusion = vOcclusion;
    gl_Position = ftransform();
}
