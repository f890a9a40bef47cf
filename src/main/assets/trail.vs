// trail
attribute vec4 att_Vertex;
attribute vec4 att_Color;
uniform mat4 uni_MatrixProjectionViewModel;
varying vec4 v_Color;
varying vec2 v_Coord;
void main() {
    // xyz is the position and w the distance along the trail.
    v_Color = att_Color;
    v_Coord = vec2(att_Vertex.w, att_Color.a);
    gl_Position = uni_MatrixProjectionViewModel * vec4(att_Vertex.xyz, 1.0);
}
