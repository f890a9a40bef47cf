precision mediump float;
uniform vec4 uni_Color;
uniform mat4 uni_Mat0;
varying float v_Fog;
void main() {
    vec4 c = uni_Color;
#ifdef GS_DFOG
    c.rgb = mix(vec3(uni_Mat0[0][2], uni_Mat0[1][2], uni_Mat0[2][2]), c.rgb, v_Fog);
#endif
#ifdef GS_GRAY
    c.rgb = vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114)));
#endif
    gl_FragColor = c;
}
