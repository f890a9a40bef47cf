// geometry
attribute vec4 att_Vertex;
attribute vec4 att_Coord;
attribute vec3 att_Normal;
uniform mat4 uni_MatrixProjectionViewModel;
uniform mat4 uni_MatrixViewModel;
uniform mat4 uni_MatrixModel;
uniform mat4 uni_Mat0;
uniform mat4 uni_Mat2;
uniform vec4 uni_Arg3;
uniform vec4 uni_Arg4;
#ifdef GS_SKELETON
attribute vec4 att_Color;
attribute vec4 att_Bone;
uniform vec4 uni_Vec4Array[120];
#endif
varying vec2 v_Coord;
varying vec3 v_Normal;
varying vec4 v_Shadow;
varying vec4 v_Fog;
void main() {
    vec4 p = vec4(att_Vertex.xyz, 1.0);
    vec3 n = att_Normal;
#ifdef GS_SKELETON
    // Up to four bones (indices in att_Color as n/255), 3 vec4 each as Matrix4.toGLArray packs
    // them: the rotation's columns, their w the translation. att_Bone holds two pairs as Mesh lays
    // them out: a slot of att_Color (0 to 3), then that bone's weight.
    vec4 s = vec4(0.0);
    vec3 sn = vec3(0.0);
    for (int k = 0; k < 4; k++) {
        float w = (abs(att_Bone.x - float(k)) < 0.5 ? att_Bone.y : 0.0)
                + (abs(att_Bone.z - float(k)) < 0.5 ? att_Bone.w : 0.0);
        int b = int(att_Color[k] * 255.0 + 0.5) * 3;
        mat3 r = mat3(uni_Vec4Array[b].xyz, uni_Vec4Array[b + 1].xyz, uni_Vec4Array[b + 2].xyz);
        vec3 t = vec3(uni_Vec4Array[b].w, uni_Vec4Array[b + 1].w, uni_Vec4Array[b + 2].w);
        s += w * vec4(r * p.xyz + t, 1.0);
        sn += w * (r * n);
    }
    p = s;
    n = sn;
#endif
    // OUTLINE pushes the surface out along its normal by Arg4.w.
#ifdef OUTLINE
    p.xyz += normalize(n) * uni_Arg4.w;
#endif
    v_Coord = att_Coord.xy + uni_Arg3.xy;
    v_Normal = normalize((uni_MatrixViewModel * vec4(n, 0.0)).xyz);
    v_Shadow = uni_Mat2 * (uni_MatrixModel * p);
    // The fog colour is uni_Mat0[2]; uni_Mat0[0] maps the view distance to distance fog, uni_Mat0[1]
    // the world height to height fog. v_Fog.a is how much of the surface shows through.
    v_Fog = vec4(uni_Mat0[2].rgb, 1.0);
#ifdef GS_DFOG
    v_Fog.a *= clamp(uni_Mat0[0].x + uni_Mat0[0].y * length((uni_MatrixViewModel * p).xyz), 0.0, 1.0);
#endif
#ifdef GS_HFOG
    v_Fog.a *= clamp(uni_Mat0[1].x + uni_Mat0[1].y * (uni_MatrixModel * p).y, 0.0, 1.0);
#endif
    gl_Position = uni_MatrixProjectionViewModel * p;
}
