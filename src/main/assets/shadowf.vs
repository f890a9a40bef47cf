// shadowf
attribute vec4 att_Vertex;
attribute vec2 att_Coord;
uniform mat4 uni_MatrixProjectionView;
uniform vec4 uni_Vec4Array[64];
varying vec2 v_Coord;
void main() {
    // x is the sprite's slot, yz a corner of the ground quad; each slot is (x, y, z, scale).
    vec4 s = uni_Vec4Array[int(att_Vertex.x)];
    v_Coord = att_Coord;
    gl_Position = uni_MatrixProjectionView * vec4(s.x + att_Vertex.y * s.w, s.y, s.z + att_Vertex.z * s.w, 1.0);
}
