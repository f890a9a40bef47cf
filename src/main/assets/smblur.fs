precision mediump float;
uniform sampler2D uni_Texture0;
uniform sampler2D uni_Texture1;
uniform vec4 uni_Arg1;
varying vec2 v_Coord;
void main() {
    // A 5-tap blur of the child pass, spread by the red channel of the style texture.
    vec2 d = uni_Arg1.xy * (1.0 + 3.0 * texture2D(uni_Texture1, v_Coord).r);
    gl_FragColor = (texture2D(uni_Texture0, v_Coord) * 2.0 + texture2D(uni_Texture0, v_Coord + vec2(d.x, 0.0))
        + texture2D(uni_Texture0, v_Coord - vec2(d.x, 0.0)) + texture2D(uni_Texture0, v_Coord + vec2(0.0, d.y))
        + texture2D(uni_Texture0, v_Coord - vec2(0.0, d.y))) / 6.0;
}
