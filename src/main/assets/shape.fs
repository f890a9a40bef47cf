precision mediump float;
uniform vec4 uni_Color;
void main() {
    vec4 c = uni_Color;
#ifdef GS_GRAY
    c.rgb = vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114)));
#endif
    gl_FragColor = c;
}
