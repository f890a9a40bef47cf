// quadrangle
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
uniform mat4 uni_MatrixViewModel;
uniform mat4 uni_MatrixModel;
uniform mat4 uni_Mat0;
varying vec2 v_Coord;
varying vec2 v_Fog;
void main() {
    vec4 p = vec4(att_Vertex.xy, 0.0, 1.0);
    v_Coord = att_Vertex.zw;
    // uni_Mat0[0] maps the view distance to distance fog, uni_Mat0[1] the world height to height fog.
    v_Fog = clamp(vec2(uni_Mat0[0].x + uni_Mat0[0].y * length((uni_MatrixViewModel * p).xyz),
        uni_Mat0[1].x + uni_Mat0[1].y * (uni_MatrixModel * p).y), 0.0, 1.0);
    gl_Position = uni_MatrixProjectionViewModel * p;
}
