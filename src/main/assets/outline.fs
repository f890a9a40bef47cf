precision mediump float;
uniform vec4 uni_Color;
void main() {
    gl_FragColor = vec4(0.0, 0.0, 0.0, uni_Color.a);
}
