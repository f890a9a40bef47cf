precision mediump float;
uniform sampler2D uni_Texture0;
uniform sampler2D uni_Texture5;
uniform vec4 uni_Color;
uniform vec4 uni_Arg0;
varying vec2 v_Coord;
varying vec3 v_Normal;
varying vec4 v_Shadow;
varying vec4 v_Fog;
void main() {
    vec4 c = texture2D(uni_Texture0, v_Coord) * uni_Arg0 * uni_Color;
#ifdef GS_MASK
    if (c.a < 0.5) discard;
#endif
    c.rgb *= 0.6 + 0.4 * max(v_Normal.z, 0.0);
#ifdef GS_SHADOW
    vec3 s = v_Shadow.xyz / v_Shadow.w * 0.5 + 0.5;
    if (texture2D(uni_Texture5, s.xy).r < s.z - 0.005) c.rgb *= 0.6;
#endif
#if defined(GS_DFOG) || defined(GS_HFOG)
    c.rgb = mix(v_Fog.rgb, c.rgb, v_Fog.a);
#endif
#ifdef GS_GRAY
    c.rgb = vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114)));
#endif
    gl_FragColor = c;
}
