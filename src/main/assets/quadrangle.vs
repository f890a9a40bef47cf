// quadrangle
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
uniform mat4 uni_MatrixViewModel;
uniform mat4 uni_MatrixModel;
uniform mat4 uni_Mat0;
varying vec2 v_Coord;
varying vec4 v_Fog;
void main() {
    vec4 p = vec4(att_Vertex.xy, 0.0, 1.0);
    v_Coord = att_Vertex.zw;
    // The fog colour is uni_Mat0[2]; uni_Mat0[0] maps the view distance to distance fog, uni_Mat0[1]
    // the world height to height fog. v_Fog.a is how much of the image shows through.
    v_Fog = vec4(uni_Mat0[2].rgb, 1.0);
#ifdef GS_DFOG
    v_Fog.a *= clamp(uni_Mat0[0].x + uni_Mat0[0].y * length((uni_MatrixViewModel * p).xyz), 0.0, 1.0);
#endif
#ifdef GS_HFOG
    v_Fog.a *= clamp(uni_Mat0[1].x + uni_Mat0[1].y * (uni_MatrixModel * p).y, 0.0, 1.0);
#endif
    gl_Position = uni_MatrixProjectionViewModel * p;
}
