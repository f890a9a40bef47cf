// font
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
varying vec2 v_Coord;
varying vec2 v_Pos;
void main() {
    v_Coord = att_Vertex.zw;
    v_Pos = att_Vertex.xy;
    gl_Position = uni_MatrixProjectionViewModel * vec4(att_Vertex.xy, 0.0, 1.0);
}
