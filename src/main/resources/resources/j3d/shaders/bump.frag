#version 110
// Colour map on unit 0 lit through the normal map on unit 1; normWeight blends from the plain
// surface normal (0) to the mapped one (1).
uniform sampler2D colorMap;
uniform sampler2D normalMap;
uniform float normWeight;
varying vec3 lightDir;
varying vec3 viewDir;

void main()
{
    vec4 base = texture2D(colorMap, gl_TexCoord[0].st);
    vec3 mapped = texture2D(normalMap, gl_TexCoord[0].st).xyz * 2.0 - 1.0;
    vec3 n = normalize(mix(vec3(0.0, 0.0, 1.0), mapped, normWeight));
    vec3 l = normalize(lightDir);
    vec3 h = normalize(l + normalize(viewDir));
    float diffuse = max(dot(n, l), 0.0);
    float specular = diffuse > 0.0 ? pow(max(dot(n, h), 0.0), max(gl_FrontMaterial.shininess, 1.0)) : 0.0;
    vec3 color = gl_FrontMaterial.emission.rgb
        + gl_FrontMaterial.ambient.rgb * (gl_LightModel.ambient.rgb + gl_LightSource[0].ambient.rgb)
        + gl_FrontMaterial.diffuse.rgb * gl_LightSource[0].diffuse.rgb * diffuse;
    color = color * base.rgb + gl_FrontMaterial.specular.rgb * gl_LightSource[0].specular.rgb * specular;
    gl_FragColor = vec4(color, base.a * gl_FrontMaterial.diffuse.a);
}
