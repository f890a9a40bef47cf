precision mediump float;
uniform sampler2D uni_Texture0;
uniform sampler2D uni_Texture5;
uniform vec4 uni_Arg0;
uniform vec4 uni_Arg1;
uniform vec4 uni_Color;
varying vec4 v_Color;
varying vec2 v_Coord;
void main() {
    vec4 c = texture2D(uni_Texture0, v_Coord) * v_Color * uni_Color;
#ifdef TRAIL_T
    // Bends the copied screen behind the trail by the trail's alpha.
    c.rgb = mix(texture2D(uni_Texture5, gl_FragCoord.xy * uni_Arg1.xy + c.a * 0.02).rgb, c.rgb, uni_Arg0.y);
#endif
    gl_FragColor = c;
}
