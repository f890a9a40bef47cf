/*
 * Issues draw calls for materials, meshes, quads, sprites, particles, trails, fonts and shadows on
 * an AdaGL context, caching GL state so repeat binds are skipped. Each draw method picks a program
 * variant through selectProgram or selectBasicProgram, whose flag bits are masked by getMode, and
 * binds it with bindProgram. bindProgram loads that program's attribute and uniform locations
 * once, caches them, and copies them into the location fields on every switch. Uniforms come from
 * setFrameUniforms and setMatrixUniforms and textures from bindTextures. Vertex data comes either
 * from the per-buffer bind helpers or from a vertex array object, as AdaGL.UseVertexArray selects.
 * The bound-state fields mirror what this object last bound, and resetState and reset clear them
 * so the next binds are issued again.
 */
package shader;

import adapter.AdaGL;

import common.Material;
import common.RenderItem;
import common.SceneNode;
import common.SpriteState;

import core.HashMap;
import core.Matrix4;
import core.NumObj;

import engine.GsManager;
import engine.ScriptSettings;
import engine.ShaderManager;

import java.nio.FloatBuffer;

public class BaseShader {
    /**
     * Counts the texture binds that bindTextures actually issues, summed over every instance
     * because the field is static.
     */
    public static int bindCount;
    /**
     * Counts only the program changes that got past bindProgram's same-program check.
     */
    public static int programSwitches;
    /**
     * Six entries, null until initAttribNames fills each with an attribute name and its slot as a
     * string.
     */
    public static final String[][] attribNames = new String[6][];
    /**
     * Indexed by drawParticles as typeBase + preloadIndex, so four variants are possible.
     */
    private static String[] particleNames = {"particle20", "particle21", "particle30", "particle31"};
    /**
     * Shared by all instances. bindProgram uploads it to uni_CameraPosition only when the program
     * actually changes, so a setParams call takes effect at the next program switch, not on the
     * program already current.
     */
    private static float[] params = new float[4];

    /**
     * Starts at 0, and reset sets it to -1 so that the next bindProgram always switches.
     */
    protected int currentProgram;
    /**
     * These are copied from AttribLocations on each program switch. A value of -1 means the
     * program lacks that input, which makes the matching bind helper and validateBuffers skip it.
     */
    protected int cameraPosLocation;
    protected int vec4ArrayLocation;
    protected int vertexLocation;
    protected int coordLocation;
    protected int normalLocation;
    protected int tanLocation;
    protected int colorLocation;
    protected int boneLocation;
    /**
     * Texture id last bound on each unit 0..7. A value of 0 means nothing is recorded, so
     * bindTextures will bind that unit.
     */
    protected int[] boundTextures = new int[8];
    /**
     * Buffer ids last bound per attribute, used to skip repeat binds; 0 means none is recorded.
     */
    protected int boundVertexBuffer = 0;
    protected int boundCoordBuffer = 0;
    protected int boundNormalBuffer = 0;
    protected int boundTanBuffer = 0;
    protected int boundColorBuffer = 0;
    protected int boundBoneBuffer = 0;
    protected int boundIndexBuffer = 0;
    /**
     * This is -1 rather than 0 so that the first bindVertexArray call issues a bind even for array
     * 0.
     */
    protected int boundVao = -1;
    /**
     * Maps a program id, wrapped as NumObj, to its AttribLocations, so each program is queried
     * only once.
     */
    private HashMap programCache = new HashMap();
    /**
     * Reused lookup key, so a cache hit allocates nothing. It is never put into the map, because
     * every lookup overwrites it.
     */
    private NumObj keyHolder = new NumObj(0);

    /**
     * In wrap mode Java's % keeps the sign, so 1.75 gives 0.75 and -1.25 gives -0.25. Otherwise
     * the value is clamped to -2..2, so 2.5 gives 2.0.
     */
    private float wrapOrClamp(float u, boolean wrap) {
        if (wrap) {
            return u % 1.0f;
        } else {
            if (u < -2.0f) {
                u = -2.0f;
            } else if (u > 2.0f) {
                u = 2.0f;
            }
        }
        return u;
    }

    public static void setParams(float x, float y, float z, float w) {
        params[0] = x;
        params[1] = y;
        params[2] = z;
        params[3] = w;
    }

    /**
     * Runs only on os 0 without vertex arrays. An input the program uses (location not -1) with a
     * zero buffer throws. The color input is checked against boneIndexBuffer and the bone input
     * against boneWeightBuffer, matching what drawMesh binds to them.
     */
    private void validateBuffers(RenderItem item) {
        if (vertexLocation != -1 && item.positionBuffer == 0) {
            throw new RuntimeException("Need vertex data");
        }
        if (coordLocation != -1 && item.uvBuffer == 0) {
            throw new RuntimeException("Need coord data");
        }
        if (normalLocation != -1 && item.normalBuffer == 0) {
            throw new RuntimeException("Need normal data");
        }
        if (tanLocation != -1 && item.tangentBuffer == 0) {
            throw new RuntimeException("Need tan data");
        }
        if (colorLocation != -1 && item.boneIndexBuffer == 0) {
            throw new RuntimeException("Need color data");
        }
        if (boneLocation != -1 && item.boneWeightBuffer == 0) {
            throw new RuntimeException("Need bone data");
        }
    }

    /**
     * Must run before attribNames is read; each slot number equals the array index.
     */
    public static void initAttribNames() {
        attribNames[0] = new String[]{"att_Vertex", "0"};
        attribNames[1] = new String[]{"att_Coord", "1"};
        attribNames[2] = new String[]{"att_Normal", "2"};
        attribNames[3] = new String[]{"att_Tan", "3"};
        attribNames[4] = new String[]{"att_Color", "4"};
        attribNames[5] = new String[]{"att_Bone", "5"};
    }

    /**
     * Mask applied to the variant flags. Here it is 0, which clears every bit, so this class
     * always asks for flag 0 while subclasses widen the mask.
     */
    public int getMode() {
        return 0;
    }

    /**
     * Flag bits are 128 for bone weights, 64 and 32 for positive scratch.m30 and m31, 16 for
     * sortOrder 1, 8 for |offset| above 1, 4 for outline, and 2 when ShaderManager is enabled.
     * With getMode 146, an item with bone weights and outline gives 132 & 146 = 128.
     */
    public int selectProgram(AdaGL gl, String name, RenderItem item) {
        SceneNode node = ShaderManager.getHost();
        // Variant bits, masked by the shader's supported mode
        int shaderFlags = 0 | (item.boneWeightBuffer > 0 ? 128 : 0)
                | (node.scratch.m30 > 0.0f ? 64 : 0)
                | (node.scratch.m31 > 0.0f ? 32 : 0)
                | (item.material != null && item.material.sortOrder == 1 ? 16 : 0)
                | (Math.abs(item.offset) > 1.0f ? 8 : 0);
        shaderFlags = shaderFlags
                | (item.outline ? 4 : 0)
                | (ShaderManager.isEnabled() ? 2 : 0);
        return ShaderManager.compileShader(gl, name, shaderFlags & getMode());
    }

    /**
     * Returns at once if the program is already current. Otherwise it switches, fetches or builds
     * the cached locations, copies them into this shader's fields, and uploads params when the
     * program has a camera uniform.
     */
    public void bindProgram(AdaGL gl, int program) {
        if (currentProgram == program) {
            return;
        }
        currentProgram = program;
        gl.setProgram(program);
        programSwitches++;
        AttribLocations locs = (AttribLocations) programCache.get(keyHolder.setValue(program));
        if (locs == null) {
            // On a program's first use, AttribLocations queries its locations and, without vertex
            // arrays, enables those attribute arrays once.
            locs = new AttribLocations(gl, program);
            // A new key object is stored, since keyHolder is rewritten by later lookups.
            programCache.put(new NumObj(program), locs);
        }
        locs.applyTo(this);
        int cameraUniform = cameraPosLocation;
        if (cameraUniform >= 0) {
            gl.uniform4fv(cameraUniform, 1, params, 0);
        }
    }

    /**
     * Draws four vertices from first with the given mode.
     */
    public void drawRange(AdaGL gl, int mode, int first) {
        gl.drawArrays(mode, first, 4);
    }

    /**
     * Takes positions from vbo as four components, or from the vertex array, then draws count
     * vertices from 0 with mode 4.
     */
    public void drawVertices(AdaGL gl, int vaoId, int vbo, int count) {
        if (!AdaGL.UseVertexArray) {
            bindVertices(gl, vbo, 4);
        } else {
            bindVertexArray(gl, vaoId);
        }
        gl.drawArrays(4, 0, count);
    }

    public void draw(AdaGL gl, RenderItem item) {
        Material material = item.material;
        bindProgram(gl, selectProgram(gl, material.name, item));
        // sortOrder 2 draws the mesh twice, first with cull mode 1 and then with 2, and skips the
        // other paths.
        if (material.sortOrder == 2) {
            gl.setCullMode(1);
            drawMesh(gl, item);
            gl.setCullMode(2);
            drawMesh(gl, item);
            return;
        }
        // When the current color's alpha is below 1, a depth-only pass runs first with color
        // writes off and cull 0, and then the final draw below adds color.
        if (gl.getColor()[3] < 1.0f) {
            gl.colorMask(false, false, false, false);
            gl.setCullMode(0);
            gl.checkStateApply();
            gl.depthMask(true);
            drawMesh(gl, item);
            // Depth writes go back off before the color draw at the end.
            gl.depthMask(false);
            gl.colorMask(true, true, true, true);
        } else {
            // A positive cullMode gives cull 0; otherwise the cull mode is 2.
            int cull = material.cullMode > 0 ? 0 : 2;
            gl.setCullMode(cull);
            // Type 5 stops after a depth-only draw, while other types fall through to the single
            // draw at the end.
            if (material.type == 5) {
                gl.colorMask(false, false, false, false);
                drawMesh(gl, item);
                gl.colorMask(true, true, true, true);
                return;
            }
        }
        drawMesh(gl, item);
    }

    /**
     * Draws item.indexBuffer as client-side positions with the given component count, using
     * baseVertex as the mode and indexOffset and indexCount as the range. The program is bound and
     * the array buffer cleared only when ShaderManager is not ready; otherwise the program and
     * buffer already bound are used as they are.
     */
    public void drawShape(AdaGL gl, RenderItem item, int components) {
        if (!ShaderManager.isReady()) {
            bindProgram(gl, selectBasicProgram(gl, "shape", item));
            if (AdaGL.UseVertexArray) {
                bindVertexArray(gl, 0);
                // Under vertex arrays, array 0 is bound and the vertex input is enabled on it.
                gl.enableVertexAttribArray(vertexLocation);
            }
            // Unbinding ARRAY_BUFFER makes the pointer below read item.indexBuffer from
            // client memory. Clearing boundVertexBuffer makes the next bindVertices bind again.
            gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, 0);
            boundVertexBuffer = 0;
        }
        gl.vertexAttribPointer(vertexLocation, components, AdaGL.AGL_FLOAT, false, 0, item.indexBuffer);
        gl.drawArrays(item.baseVertex, item.indexOffset, item.indexCount);
    }

    /**
     * Works like selectProgram but uses only bits 64, 32, 8 and 2, so bone weights, sortOrder and
     * outline never change these variants.
     */
    public int selectBasicProgram(AdaGL gl, String name, RenderItem item) {
        SceneNode node = ShaderManager.getHost();
        int shaderFlags = 0 | (node.scratch.m30 > 0.0f ? 64 : 0)
                | (node.scratch.m31 > 0.0f ? 32 : 0)
                | (Math.abs(item.offset) > 1.0f ? 8 : 0)
                | (ShaderManager.isEnabled() ? 2 : 0);
        return ShaderManager.compileShader(gl, name, shaderFlags & getMode());
    }

    /**
     * The bind helpers skip a zero buffer, a missing attribute (-1) or a buffer already bound.
     */
    public void bindNormals(AdaGL gl, int normalBuffer) {
        if (normalBuffer != 0 && normalLocation != -1 && boundNormalBuffer != normalBuffer) {
            gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, normalBuffer);
            // Three floats per normal, packed tightly from offset 0 of the bound buffer.
            gl.vertexAttribPointer(normalLocation, 3, AdaGL.AGL_FLOAT, false, 0, 0);
            boundNormalBuffer = normalBuffer;
        }
    }

    public void bindVertices(AdaGL gl, int vbo, int components) {
        // components is 3 for meshes and 4 for quads, sprites, particles, fonts and the vertex
        // draws.
        if (vbo != 0 && vertexLocation != -1 && boundVertexBuffer != vbo) {
            gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, vbo);
            gl.vertexAttribPointer(vertexLocation, components, AdaGL.AGL_FLOAT, false, 0, 0);
            boundVertexBuffer = vbo;
        }
    }

    public void drawIndexedDebug(AdaGL gl, int vaoId, int vbo, int count) {
        if (!AdaGL.UseVertexArray) {
            bindVertices(gl, vbo, 4);
        } else {
            bindVertexArray(gl, vaoId);
        }
        // With whiteBackground set, slot 5 holds (1,0,0,0) for this draw and is zeroed afterwards,
        // so later draws see it cleared.
        if (GsManager.whiteBackground) {
            gl.setUniArg(5, 1.0f, 0.0f, 0.0f, 0.0f);
        }
        gl.drawArrays(4, 0, count);
        if (GsManager.whiteBackground) {
            gl.setUniArg(5, 0.0f, 0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Callers must bind the program first, because every uniform and location used here belongs to
     * it. The method then sets uniforms and textures, binds the geometry, and draws either the
     * whole index range or one range per bone group.
     */
    public void drawMesh(AdaGL gl, RenderItem item) {
        SpriteState spriteState = ShaderManager.getCallback();
        Material mat = item.material;
        // Wrap is on only for alphaMode 0, and it is turned off when a scroll factor is set and
        // texture 0 is clamped. textures[0] is read only in that case.
        boolean wrap = mat.alphaMode == 0;
        if ((mat.alphaCutoff != 0.0f || mat.shininess != 0.0f) && mat.textures[0].isClamped()) {
            wrap = false;
        }
        if (gl.hasArg(0)) {
            gl.setUniArg(0, mat.colors);
        }
        float dist = item.distance;
        // Slot 3 holds the two factors scaled by distance, then distance and flags. With
        // alphaCutoff 0.5 and distance 3.5, wrap gives 1.75 % 1 = 0.75 and clamp gives 1.75. A
        // zero factor is sent as 0.
        gl.setUniArg(3,
                mat.alphaCutoff != 0.0f ? wrapOrClamp(mat.alphaCutoff * dist, wrap) : 0.0f,
                mat.shininess != 0.0f ? wrapOrClamp(mat.shininess * dist, wrap) : 0.0f,
                dist,
                item.flags);
        // setFrameUniforms may store the cache texture in textureIds[6], so it has to run before
        // bindTextures.
        setFrameUniforms(gl, item);
        setMatrixUniforms(gl, item);
        if (spriteState != null) {
            spriteState.draw(gl, item);
        }
        bindTextures(gl, item);
        if (ScriptSettings.os == 0 && !AdaGL.UseVertexArray) {
            validateBuffers(item);
        }
        if (!AdaGL.UseVertexArray) {
            bindVertices(gl, item.positionBuffer, 3);
            // The coordinate component count is item.scale * 2, so scale 1 gives two floats per
            // vertex.
            bindCoords(gl, item.uvBuffer, item.scale * 2);
            bindNormals(gl, item.normalBuffer);
            bindTangents(gl, item.tangentBuffer);
            bindColors(gl, item.boneIndexBuffer);
            // The draw below reads unsigned shorts from it.
            bindIndices(gl, item.elementBuffer);
        } else {
            bindVertexArray(gl, item.vertexArray);
        }
        // Under whiteBackground, materials below sortOrder 2 write depth for this draw, and depth
        // writes are turned back off after it.
        if (GsManager.whiteBackground && mat.sortOrder < 2) {
            gl.checkStateApply();
            gl.depthMask(true);
        }
        // Without bone weights there is one draw of indexCount unsigned-short indices starting at
        // indexOffset.
        if (item.boneWeightBuffer == 0) {
            gl.drawElements(4, item.indexCount, AdaGL.AGL_UNSIGNED_SHORT, item.indexOffset);
        } else {
            bindBones(gl, item.boneWeightBuffer);
            // Each group: index offset, index count, bone count, then the bone vec4 data
            FloatBuffer bones = item.vertexBuffer;
            bones.position(item.subMeshIndex);
            // The first float at subMeshIndex is the number of groups, read before any group.
            int boneCount = (int) bones.get();
            for (int i = 0; i < boneCount; i++) {
                int indexOffset = (int) bones.get();
                int indexCount = (int) bones.get();
                int boneMapCount = (int) bones.get();
                // Each bone takes three vec4s, which is twelve floats, so two bones upload six
                // vec4s and skip 24 floats. Setting the position to endPos afterwards puts the
                // next group right after this data, whatever uniform4fv does to the position.
                int endPos = bones.position() + boneMapCount * 12;
                gl.uniform4fv(vec4ArrayLocation, boneMapCount * 3, bones);
                gl.drawElements(4, indexCount, AdaGL.AGL_UNSIGNED_SHORT, indexOffset);
                bones.position(endPos);
            }
        }
        if (GsManager.whiteBackground && mat.sortOrder < 2) {
            gl.depthMask(false);
        }
    }

    /**
     * Clears the buffer, array and texture caches and forgets the program, so every next bind is
     * issued again.
     */
    public void reset() {
        resetState();
        for (int i = 0; i < 8; i++) {
            boundTextures[i] = 0;
        }
        currentProgram = -1;
    }

    public void bindTangents(AdaGL gl, int tangentBuffer) {
        if (tangentBuffer != 0 && tanLocation != -1 && boundTanBuffer != tangentBuffer) {
            gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, tangentBuffer);
            gl.vertexAttribPointer(tanLocation, 4, AdaGL.AGL_FLOAT, false, 0, 0);
            boundTanBuffer = tangentBuffer;
        }
    }

    public void bindCoords(AdaGL gl, int coordBuffer, int components) {
        if (coordBuffer != 0 && coordLocation != -1 && boundCoordBuffer != coordBuffer) {
            gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, coordBuffer);
            gl.vertexAttribPointer(coordLocation, components, AdaGL.AGL_FLOAT, false, 0, 0);
            boundCoordBuffer = coordBuffer;
        }
    }

    /**
     * subMeshIndex sets both sizes: 10 uploads ceil(10/4) = 3 vec4s from boneMatrices and draws
     * (10/4) * 6 = 12 indices from offset 0. Slot 3 is zeroed, clearing the values drawMesh puts
     * there.
     */
    public void drawShadow(AdaGL gl, RenderItem item) {
        bindProgram(gl, selectProgram(gl, "shadowf", item));
        int vec4Len = (int) Math.ceil((double) item.subMeshIndex / 4.0d);
        gl.uniform4fv(vec4ArrayLocation, vec4Len, item.boneMatrices, 0);
        gl.setUniArg(3, 0.0f, 0.0f, 0.0f, 0.0f);
        bindTextures(gl, item);
        if (!AdaGL.UseVertexArray) {
            bindVertices(gl, item.positionBuffer, 3);
            bindCoords(gl, item.uvBuffer, 2);
            bindIndices(gl, item.elementBuffer);
        } else {
            bindVertexArray(gl, item.vertexArray);
        }
        gl.drawElements(4, (item.subMeshIndex / 4) * 6, AdaGL.AGL_UNSIGNED_SHORT, 0);
    }

    /**
     * Leaves boundTextures and currentProgram as they are; reset clears those as well.
     */
    public void resetState() {
        boundVertexBuffer = 0;
        boundCoordBuffer = 0;
        boundNormalBuffer = 0;
        boundTanBuffer = 0;
        boundColorBuffer = 0;
        boundBoneBuffer = 0;
        boundIndexBuffer = 0;
        boundVao = -1;
    }

    public void bindColors(AdaGL gl, int colorBuffer) {
        if (colorBuffer != 0 && colorLocation != -1 && boundColorBuffer != colorBuffer) {
            gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, colorBuffer);
            gl.vertexAttribPointer(colorLocation, 4, AdaGL.AGL_FLOAT, false, 0, 0);
            boundColorBuffer = colorBuffer;
        }
    }

    /**
     * A sprite callback with a name picks its own program and runs its draw hook; otherwise
     * quadrangle is used. Unlike drawSprite, it uses the full selectProgram flags. Four vertices
     * are drawn with baseVertex as the mode, from indexOffset.
     */
    public void drawQuad(AdaGL gl, RenderItem item) {
        SpriteState spriteState = ShaderManager.getCallback();
        if (spriteState != null && spriteState.name != null) {
            bindProgram(gl, selectProgram(gl, spriteState.name, item));
            spriteState.draw(gl, item);
        } else {
            bindProgram(gl, selectProgram(gl, "quadrangle", item));
        }
        setFrameUniforms(gl, item);
        setMatrixUniforms(gl, item);
        bindTextures(gl, item);
        if (!AdaGL.UseVertexArray) {
            bindVertices(gl, item.positionBuffer, 4);
        } else {
            bindVertexArray(gl, item.vertexArray);
        }
        gl.drawArrays(item.baseVertex, item.indexOffset, 4);
    }

    public void bindBones(AdaGL gl, int boneBuffer) {
        if (boneBuffer != 0 && boneLocation != -1 && boundBoneBuffer != boneBuffer) {
            gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, boneBuffer);
            gl.vertexAttribPointer(boneLocation, 4, AdaGL.AGL_FLOAT, false, 0, 0);
            boundBoneBuffer = boneBuffer;
        }
    }

    /**
     * Uses only the basic flags and sets no frame or matrix uniforms. A named callback also sends
     * its first row to slot 0.
     */
    public void drawSprite(AdaGL gl, RenderItem item) {
        SpriteState spriteState = ShaderManager.getCallback();
        if (spriteState != null && spriteState.name != null) {
            bindProgram(gl, selectBasicProgram(gl, spriteState.name, item));
            gl.setUniArg(0, spriteState.rows[0]);
        } else {
            bindProgram(gl, selectBasicProgram(gl, "quadrangle", item));
        }
        bindTextures(gl, item);
        if (!AdaGL.UseVertexArray) {
            bindVertices(gl, item.positionBuffer, 4);
        } else {
            bindVertexArray(gl, item.vertexArray);
        }
        gl.drawArrays(4, 0, item.indexCount);
    }

    /**
     * Positions are read from item.indexBuffer in client memory, four floats each. The array
     * buffer is therefore unbound and boundVertexBuffer cleared, so the next bindVertices binds
     * again.
     */
    public void drawStandard(AdaGL gl, RenderItem item) {
        SpriteState spriteState = ShaderManager.getCallback();
        if (spriteState != null && spriteState.name != null) {
            bindProgram(gl, selectBasicProgram(gl, spriteState.name, item));
            spriteState.draw(gl, item);
        } else {
            bindProgram(gl, selectBasicProgram(gl, "standard", item));
        }
        setFrameUniforms(gl, item);
        if (AdaGL.UseVertexArray) {
            bindVertexArray(gl, 0);
            gl.enableVertexAttribArray(vertexLocation);
        }
        gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, 0);
        gl.vertexAttribPointer(vertexLocation, 4, AdaGL.AGL_FLOAT, false, 0, item.indexBuffer);
        boundVertexBuffer = 0;
        bindTextures(gl, item);
        if (GsManager.whiteBackground) {
            gl.setUniArg(5, 1.0f, 0.0f, 0.0f, 0.0f);
        }
        gl.drawArrays(item.baseVertex, item.indexOffset, item.indexCount);
        if (GsManager.whiteBackground) {
            gl.setUniArg(5, 0.0f, 0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Unlike the attribute helpers it has no zero check, so binding 0 is issued and recorded.
     */
    public void bindIndices(AdaGL gl, int indexBuffer) {
        if (boundIndexBuffer != indexBuffer) {
            gl.bindBuffer(AdaGL.AGL_ELEMENT_ARRAY_BUFFER, indexBuffer);
            boundIndexBuffer = indexBuffer;
        }
    }

    public void bindVertexArray(AdaGL gl, int vao) {
        if (boundVao != vao) {
            gl.bindVertexArray(vao);
            boundVao = vao;
        }
    }

    public void drawParticles(AdaGL gl, RenderItem item) {
        // primitive 0 with instanceCount 0 selects particle20, and nonzero values for both select
        // particle31.
        int typeBase = item.primitive == 0 ? 0 : 2;
        int preloadIndex = item.instanceCount == 0 ? 0 : 1;
        bindProgram(gl, selectBasicProgram(gl, particleNames[typeBase + preloadIndex], item));
        if (item.transform != null) {
            gl.setUniMat(1, item.transform);
        }
        setFrameUniforms(gl, item);
        setMatrixUniforms(gl, item);
        bindTextures(gl, item);
        if (!AdaGL.UseVertexArray) {
            bindVertices(gl, item.positionBuffer, 4);
        } else {
            bindVertexArray(gl, item.vertexArray);
        }
        // From subMeshIndex the data holds a group count, then for each group a particle count
        // followed by its vec4 data.
        FloatBuffer data = item.vertexBuffer;
        data.position(item.subMeshIndex);
        int groupCount = (int) data.get();
        for (int i = 0; i < groupCount; i++) {
            int particleCount = (int) data.get();
            int vertexCount = particleCount * 3;
            // Each group uses eight vec4s plus three per particle. For 10 particles it uploads 38
            // vec4s, moves 152 floats past the count, and draws 60 vertices, six per particle.
            int vec4Length = vertexCount + 8;
            int endPos = data.position() + vec4Length * 4;
            gl.uniform4fv(vec4ArrayLocation, vec4Length, data);
            gl.drawArrays(4, 0, particleCount * 6);
            data.position(endPos);
        }
    }

    /**
     * location must be in 0..7.
     */
    public void unbindTexture(AdaGL gl, int location) {
        gl.activeTexture(AdaGL.AGL_TEXTURE0 + location);
        gl.bindTexture(AdaGL.AGL_TEXTURE_2D, 0);
        // Clearing the slot makes the next bindTextures bind that unit again.
        boundTextures[location] = 0;
    }

    public void drawTrail(AdaGL gl, RenderItem item) {
        // trail_t is chosen when ambientColor[1] is positive. The data sits in item.indexBuffer in
        // client memory, so the array buffer is unbound and both cached buffer ids are cleared.
        bindProgram(gl, selectBasicProgram(gl, item.ambientColor[1] > 0.0f ? "trail_t" : "trail", item));
        setFrameUniforms(gl, item);
        setMatrixUniforms(gl, item);
        if (AdaGL.UseVertexArray) {
            bindVertexArray(gl, 0);
            int i = colorLocation;
            if (i >= 0) {
                gl.enableVertexAttribArray(i);
            }
            gl.enableVertexAttribArray(vertexLocation);
        }
        if (gl.hasArg(0)) {
            gl.setUniArg(0, item.ambientColor);
        }
        gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, 0);
        boundVertexBuffer = 0;
        boundColorBuffer = 0;
        bindTextures(gl, item);
        if (colorLocation >= 0) {
            // Interleaved: position at offset 0, color at 16 bytes, stride 32
            int start = item.indexBuffer.position();
            // The color pointer is taken at start + 16, and the position is then restored so the
            // vertex pointer below starts at the first record.
            item.indexBuffer.position(start + 16);
            gl.vertexAttribPointer(colorLocation, 4, AdaGL.AGL_FLOAT, false, 32, item.indexBuffer);
            item.indexBuffer.position(start);
        }
        gl.vertexAttribPointer(vertexLocation, 4, AdaGL.AGL_FLOAT, false, 32, item.indexBuffer);
        // Draws indexCount vertices with mode 5.
        gl.drawArrays(5, 0, item.indexCount);
        // The color array enabled earlier on array 0 is turned off again, so later draws with
        // array 0 do not read it.
        if (AdaGL.UseVertexArray) {
            int i = colorLocation;
            if (i >= 0) {
                gl.disableVertexAttribArray(i);
            }
        }
    }

    public void drawFont(AdaGL gl, RenderItem item) {
        // Uses font01 when textureIds[4] is 0 and font23 otherwise; the two colors go to slots 0
        // and 1.
        bindProgram(gl, selectBasicProgram(gl, item.textureIds[4] == 0 ? "font01" : "font23", item));
        gl.setUniArg(0, item.ambientColor);
        gl.setUniArg(1, item.diffuseColor);
        bindTextures(gl, item);
        if (!AdaGL.UseVertexArray) {
            bindVertices(gl, item.positionBuffer, 4);
        } else {
            bindVertexArray(gl, item.vertexArray);
        }
        if (GsManager.whiteBackground) {
            gl.setUniArg(5, 1.0f, 0.0f, 0.0f, 0.0f);
        }
        gl.drawArrays(4, 0, item.indexCount);
        if (GsManager.whiteBackground) {
            gl.setUniArg(5, 0.0f, 0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Slot 1 gets 1/width, 1/height, seconds wrapped at 300, and item.offset. The size comes from
     * morphWeights when present, else from the host's cache texture. At 60 frames per second, tick
     * 19800 gives 330 % 300 = 30.
     */
    public void setFrameUniforms(AdaGL gl, RenderItem item) {
        SceneNode node = ShaderManager.getHost();
        if (gl.hasArg(1)) {
            float timeSeconds = ((float) ScriptSettings.frameTick / ScriptSettings.framesPerSecond) % 300.0f;
            float texelWidth;
            float texelHeight;
            if (item.morphWeights == null) {
                // Width is inverted here and height at the upload, so both arrive as reciprocals.
                texelWidth = 1.0f / node.cacheTexture.getWidth();
                texelHeight = node.cacheTexture.getHeight();
            } else {
                texelWidth = 1.0f / item.morphWeights[0];
                texelHeight = item.morphWeights[1];
            }
            gl.setUniArg(1, texelWidth, 1.0f / texelHeight, timeSeconds, item.offset);
        }
        // When unit 6 is in use, the mask UV goes to slot 2 and the cache texture id is stored for
        // the bindTextures call that follows.
        if (gl.hasTexture(6)) {
            gl.setUniArg(2, node.maskUv.x, node.maskUv.y, node.maskUv.z, node.maskUv.w);
            item.textureIds[6] = node.cacheTexture.getTextureId(gl);
        }
    }

    /**
     * Uploads the host's scratch matrix only when m30 or m31 is positive, the same tests that set
     * flags 64 and 32.
     */
    public void setMatrixUniforms(AdaGL gl, RenderItem item) {
        Matrix4 matrix = ShaderManager.getHost().scratch;
        if (matrix.m30 > 0.0f || matrix.m31 > 0.0f) {
            gl.setUniMat(0, matrix);
        }
    }

    /**
     * Walks units 0..7 and skips id 0, any unit the program does not use, and any unit already
     * holding that id.
     */
    public void bindTextures(AdaGL gl, RenderItem item) {
        for (int i = 0; i < 8; i++) {
            int texId = item.textureIds[i];
            if (texId != 0 && boundTextures[i] != texId && gl.hasTexture(i)) {
                gl.activeTexture(AdaGL.AGL_TEXTURE0 + i);
                gl.bindTexture(AdaGL.AGL_TEXTURE_2D, texId);
                boundTextures[i] = texId;
                bindCount++;
            }
        }
    }

    /**
     * Holds the locations of one program. It is built once, and applyTo copies it into the shader
     * on each switch.
     */
    private class AttribLocations {
        public int cameraPosLoc;
        public int vec4ArrayLoc;
        public int vertexLoc;
        public int coordLoc;
        public int normalLoc;
        public int tanLoc;
        public int colorLoc;
        public int boneLoc;

        public AttribLocations(AdaGL gl, int program) {
            cameraPosLoc = gl.getUniformLocation(program, "uni_CameraPosition");
            vec4ArrayLoc = gl.getUniformLocation(program, "uni_Vec4Array");
            vertexLoc = gl.getAttribLocation(program, "att_Vertex");
            coordLoc = gl.getAttribLocation(program, "att_Coord");
            normalLoc = gl.getAttribLocation(program, "att_Normal");
            tanLoc = gl.getAttribLocation(program, "att_Tan");
            colorLoc = gl.getAttribLocation(program, "att_Color");
            boneLoc = gl.getAttribLocation(program, "att_Bone");
            // With vertex arrays nothing is enabled here; otherwise each present attribute is
            // enabled now, once per program.
            if (AdaGL.UseVertexArray) {
                return;
            }
            enableAttrib(gl, vertexLoc);
            enableAttrib(gl, coordLoc);
            enableAttrib(gl, normalLoc);
            enableAttrib(gl, tanLoc);
            enableAttrib(gl, colorLoc);
            enableAttrib(gl, boneLoc);
        }

        private void enableAttrib(AdaGL gl, int location) {
            if (location >= 0) {
                gl.enableVertexAttribArray(location);
            }
        }

        public void applyTo(BaseShader shader) {
            shader.cameraPosLocation = cameraPosLoc;
            shader.vec4ArrayLocation = vec4ArrayLoc;
            shader.vertexLocation = vertexLoc;
            shader.coordLocation = coordLoc;
            shader.normalLocation = normalLoc;
            shader.tanLocation = tanLoc;
            shader.colorLocation = colorLoc;
            shader.boneLocation = boneLoc;
        }
    }
}
