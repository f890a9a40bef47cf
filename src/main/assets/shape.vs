// shape
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
void main() {
    gl_Position = uni_MatrixProjectionViewModel * vec4(att_Vertex.xy, 0.0, 1.0);
}
