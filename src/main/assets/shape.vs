// shape
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
uniform mat4 uni_MatrixViewModel;
uniform mat4 uni_Mat0;
varying float v_Fog;
void main() {
    vec4 p = vec4(att_Vertex.xy, 0.0, 1.0);
    v_Fog = 1.0;
#ifdef GS_DFOG
    // Row 0 of uni_Mat0 maps the view distance to the fog factor.
    v_Fog = clamp(uni_Mat0[0][0] + uni_Mat0[1][0] * length((uni_MatrixViewModel * p).xyz), 0.0, 1.0);
#endif
    gl_Position = uni_MatrixProjectionViewModel * p;
}
