precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 v_Coord;
varying vec4 v_Fog;
void main() {
    vec4 c = texture2D(uni_Texture0, v_Coord) * uni_Color;
#if defined(GS_DFOG) || defined(GS_HFOG)
    c.rgb = mix(v_Fog.rgb, c.rgb, v_Fog.a);
#endif
#ifdef GS_GRAY
    c.rgb = vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114)));
#endif
    gl_FragColor = c;
}
