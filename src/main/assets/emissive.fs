precision mediump float;
uniform sampler2D uni_Texture0;
uniform sampler2D uni_Texture1;
uniform vec4 uni_Color;
varying vec2 v_Coord;
void main() {
    // Only what the material marks as glowing (texture 1) reaches the glow pass.
    vec4 c = texture2D(uni_Texture0, v_Coord) * uni_Color;
    gl_FragColor = vec4(c.rgb * texture2D(uni_Texture1, v_Coord).r, c.a);
}
