precision mediump float;
uniform sampler2D uni_Texture0;
varying vec2 v_Coord;
void main() {
    // Keeps what is brighter than half, stretched back to the full range.
    vec4 c = texture2D(uni_Texture0, v_Coord);
    gl_FragColor = vec4(max(c.rgb - 0.5, 0.0) * 2.0, c.a);
}
