// ninepanel
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
uniform vec4 uni_Arg0;
varying vec2 v_Coord;
void main() {
    // x packs the corner's x and y/1000; w flags the right column (1.0) and the bottom row (0.1).
    float x = floor(att_Vertex.x + 0.0001);
    float y = floor((att_Vertex.x - x) * 1000.0 + 0.5);
    float right = floor(att_Vertex.w + 0.01);
    float bottom = floor((att_Vertex.w - right) * 10.0 + 0.5);
    v_Coord = att_Vertex.yz;
    gl_Position = uni_MatrixProjectionViewModel * vec4(x + right * uni_Arg0.x, y + bottom * uni_Arg0.y, 0.0, 1.0);
}
