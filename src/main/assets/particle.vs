// particle
attribute vec4 att_Vertex;
uniform mat4 uni_MatrixProjectionViewModel;
uniform mat4 uni_Mat1;
uniform vec4 uni_Vec4Array[206];
varying vec2 v_Coord;
varying vec4 v_Color;
void main() {
    // A draw's 8 header rows (ParticleEmitter.putDefinition): the frame cell (u, v, width, height),
    // frame count and columns, each corner's indices into the cell's (u0, v0, u1, v1), start and end
    // colours; then 3 rows a particle (putParticle): position; rotation in degrees, size, alpha and
    // frame; colour position. x is the particle's first row after the header, y the corner, zw its offset.
    int i = 8 + int(att_Vertex.x);
    vec4 p = uni_Vec4Array[i];
    vec4 q = uni_Vec4Array[i + 1];
    vec4 cell = uni_Vec4Array[0];
    float frame = floor(q.w);
    float row = floor((frame + 0.5) / uni_Vec4Array[1].y);
    vec2 corner = step(2.0, uni_Vec4Array[2 + int(att_Vertex.y)].xy);
    v_Coord = cell.xy + cell.zw * (vec2(frame - row * uni_Vec4Array[1].y, row) + corner);
    v_Color = vec4(mix(uni_Vec4Array[6].rgb, uni_Vec4Array[7].rgb, uni_Vec4Array[i + 2].x), q.z);
    float a = radians(q.x);
    vec2 offset = mat2(cos(a), sin(a), -sin(a), cos(a)) * att_Vertex.zw * q.y;
    // The engine sets uni_Mat1 for cone emitters only.
#ifdef NO_MAT1
    gl_Position = uni_MatrixProjectionViewModel * vec4(p.xyz + vec3(offset, 0.0), 1.0);
#else
    gl_Position = uni_MatrixProjectionViewModel * (uni_Mat1 * vec4(p.xyz, 1.0) + vec4(offset, 0.0, 0.0));
#endif
}
