#version 110
// Screen-space ambient occlusion over the rendered frame: around each pixel, g_NumDir
// directions are walked in g_NumSteps steps out to g_R pixels; a sample that rises above the
// pixel's tangent plane (taken from its normal) darkens it, weighted less with distance.
uniform sampler2D inputImage;   // colour frame (unit 0)
uniform sampler2D normImage;    // eye normals from normals.frag (unit 1)
uniform sampler2D depthImage;   // packed closeness from depth.frag (unit 2)
uniform float g_NumSteps;
uniform float g_NumDir;
uniform float g_R;              // radius in pixels
uniform float g_inv_R;          // 1 / g_R
uniform float g_sqr_R;          // g_R * g_R
uniform vec2 g_InvResolution;   // one pixel in texture coordinates

// Closeness difference that counts as one sampling radius of height.
const float DEPTH_TO_RADIUS = 50.0;
// Samples this much nearer than the pixel belong to another object in front: no occlusion.
const float MAX_CLOSENESS_STEP = 0.05;
// Angle above the tangent plane a sample must reach to occlude, against self-shadowing.
const float ANGLE_BIAS = 0.3;

float closeness(vec2 uv)
{
    return dot(texture2D(depthImage, uv).rgb, vec3(1.0, 1.0 / 255.0, 1.0 / 65025.0));
}

void main()
{
    vec2 uv = gl_TexCoord[0].st;
    vec4 color = texture2D(inputImage, uv);
    float c0 = closeness(uv);
    if (c0 == 0.0) {
        // background
        gl_FragColor = color;
        return;
    }
    vec3 n = normalize(texture2D(normImage, uv).xyz * 2.0 - 1.0);
    float stepPixels = g_R / g_NumSteps;
    float occlusion = 0.0;
    float total = 0.0;
    for (float i = 0.0; i < g_NumDir; i += 1.0) {
        float angle = 6.2831853 * i / g_NumDir;
        vec2 dir = vec2(cos(angle), sin(angle));
        // elevation of the tangent plane along dir
        float tangentAngle = atan(-dot(n.xy, dir) / max(n.z, 0.05));
        for (float j = 1.0; j <= g_NumSteps; j += 1.0) {
            float r = j * stepPixels;
            float dc = closeness(uv + dir * r * g_InvResolution) - c0;
            float sampleAngle = atan(dc * DEPTH_TO_RADIUS, r * g_inv_R);
            float w = max(1.0 - r * r / g_sqr_R, 0.0);
            if (sampleAngle > tangentAngle + ANGLE_BIAS && dc < MAX_CLOSENESS_STEP)
                occlusion += w;
            total += w;
        }
    }
    float ao = 1.0 - occlusion / max(total, 0.0001);
    gl_FragColor = vec4(color.rgb * ao, color.a);
}
