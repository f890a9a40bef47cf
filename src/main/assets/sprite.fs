precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
uniform mat4 uni_Mat0;
varying vec2 v_Coord;
varying vec2 v_Fog;
void main() {
    vec4 c = texture2D(uni_Texture0, v_Coord) * uni_Color;
    // The fog colour is uni_Mat0[2].
#ifdef GS_DFOG
    c.rgb = mix(uni_Mat0[2].rgb, c.rgb, v_Fog.x);
#endif
#ifdef GS_HFOG
    c.rgb = mix(uni_Mat0[2].rgb, c.rgb, v_Fog.y);
#endif
#ifdef GS_GRAY
    c.rgb = vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114)));
#endif
    gl_FragColor = c;
}
