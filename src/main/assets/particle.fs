precision mediump float;
uniform sampler2D uni_Texture0;
uniform vec4 uni_Color;
varying vec2 v_Coord;
varying vec4 v_Color;
void main() {
    gl_FragColor = texture2D(uni_Texture0, v_Coord) * v_Color * uni_Color;
}
