// particle
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
uniform mat4 uni_Mat1;
uniform vec4 uni_Vec4Array[206];
varying vec2 v_Coord;
varying vec4 v_Color;
void main() {
    // x is the particle's first vec4 after the 8 header rows, y its corner, zw the corner offset.
    int i = 8 + int(att_Vertex.x);
    vec4 p = uni_Vec4Array[i];
    vec4 uv = uni_Vec4Array[i + 2];
    v_Color = uni_Vec4Array[i + 1];
    v_Coord = vec2(att_Vertex.y < 1.5 ? uv.x : uv.z, att_Vertex.y < 0.5 || att_Vertex.y > 2.5 ? uv.y : uv.w);
    gl_Position = uni_MatrixProjectionViewModel * (uni_Mat1 * vec4(p.xyz, 1.0) + vec4(att_Vertex.zw * p.w, 0.0, 0.0));
}
