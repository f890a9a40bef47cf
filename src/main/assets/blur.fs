precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Arg1;
varying vec2 v_Coord;
void main() {
    // BLUR_UP samples the 4 edge neighbours as well as the diagonals.
    vec2 d = uni_Arg1.xy;
    vec4 c = texture2D(uni_Texture0, v_Coord + vec2(d.x, d.y)) + texture2D(uni_Texture0, v_Coord - vec2(d.x, d.y))
        + texture2D(uni_Texture0, v_Coord + vec2(d.x, -d.y)) + texture2D(uni_Texture0, v_Coord - vec2(d.x, -d.y));
#ifdef BLUR_UP
    c = c * 0.5 + texture2D(uni_Texture0, v_Coord + vec2(2.0 * d.x, 0.0)) + texture2D(uni_Texture0, v_Coord - vec2(2.0 * d.x, 0.0))
        + texture2D(uni_Texture0, v_Coord + vec2(0.0, 2.0 * d.y)) + texture2D(uni_Texture0, v_Coord - vec2(0.0, 2.0 * d.y));
    gl_FragColor = c / 6.0;
#else
    gl_FragColor = (c + 4.0 * texture2D(uni_Texture0, v_Coord)) / 8.0;
#endif
}
