#version 110
// Depth pass of the post-processing: linear eye depth, 0 at the front clip plane and 1 at the
// back one, whose distances are read back from the projection matrix.
varying float depth;

void main()
{
    gl_Position = ftransform();
    vec4 eye = gl_ModelViewMatrix * gl_Vertex;
    float a = gl_ProjectionMatrix[2][2];
    float b = gl_ProjectionMatrix[3][2];
    float near, far;
    if (gl_ProjectionMatrix[2][3] != 0.0) {
        // perspective projection
        near = b / (a - 1.0);
        far = b / (a + 1.0);
    } else {
        // parallel projection
        near = (b + 1.0) / a;
        far = (b - 1.0) / a;
    }
    depth = (-eye.z - near) / (far - near);
}
