precision mediump float;
uniform sampler2D uni_Texture3;
uniform sampler2D uni_Texture4;
uniform vec4 uni_Arg0;
uniform vec4 uni_Arg1;
uniform vec4 uni_Color;
varying vec2 v_Coord;
varying vec2 v_Pos;
void main() {
    // The glyph atlas holds the outline from 128 and the fill at 255.
    float a = texture2D(uni_Texture3, v_Coord).a;
    float fill = smoothstep(0.6, 0.9, a);
#ifdef IMAGE_FILL
    // Glyphs filled from the font image: Arg0 is (mode, outline), Arg1 (base size, shadow, glyph width, 0).
    vec4 image = texture2D(uni_Texture4, vec2(uni_Arg1.z + fract(v_Pos.x / uni_Arg1.x), v_Pos.y / uni_Arg1.x));
    gl_FragColor = vec4(mix(uni_Arg0.yzw, image.rgb, fill), smoothstep(0.1, 0.5, a) * image.a) * uni_Color;
#else
    // Arg0 is (mode, fill), Arg1 (0, outline); mode 0 draws no outline.
    vec3 c = uni_Arg0.x > 0.0 ? mix(uni_Arg1.yzw, uni_Arg0.yzw, fill) : uni_Arg0.yzw;
    gl_FragColor = vec4(c, uni_Arg0.x > 0.0 ? smoothstep(0.1, 0.5, a) : fill) * uni_Color;
#endif
}
