/*
 * Per-frame object pool and renderer for scene passes. Fixed arrays of nodes, sprite states, float
 * arrays and materials are allocated once and handed out by index, and one native buffer serves
 * both byte and float allocations from a single shared offset. reset must run at the start of each
 * frame to rewind these indexes and prepare the passes: the first six draw to the screen image
 * space and createPass hands out the rest. render sets base GL state, draws each registered
 * listener, then renders passes 0 to 5 through renderPass.
 */
package common;

import adapter.AdaGL;

import core.HashMap;

import drawable.ImageSpace;

import engine.GsMMC;
import engine.GsManager;
import engine.RenderContext;
import engine.ShaderManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class RenderPool {
    public float[] clearColor = {0, 0, 0, 1};
    /**
     * The only pool that wraps around; the others rely on reset and throw
     * ArrayIndexOutOfBoundsException past their length.
     */
    public RenderNode[] nodes = new RenderNode[1024];
    public SpriteState[] matrices = new SpriteState[128];
    public float[][] floatArrays = new float[512][];
    public Material[] entries = new Material[512];
    public FloatBuffer floatBuffer;
    public ByteBuffer byteBuffer;
    /**
     * Renderables that render draws before the passes; reset empties it.
     */
    public HashMap listeners = new HashMap();
    /**
     * Indexes 0 to 5 are screen passes; createPass gives out the rest until all 24 are used.
     */
    public SceneNode[] passes = new SceneNode[24];
    public int passCount = 0;
    public int nodeIndex;
    public int matrixIndex;
    public int floatArrayIndex;
    public int entryIndex;
    /**
     * Counted in 4-byte units and shared by allocBytes and allocFloats.
     */
    public int bufferOffset;

    /**
     * Lets only the first screen pass of a frame do the full clear.
     */
    public boolean backgroundCleared;

    public RenderPool(){
        // Each pool's size is reported to GsMMC before the pool is filled.
        GsMMC.applyMemory(nodes.length * 196);
        for (int i = 0; i < nodes.length; ++i) nodes[i] = new RenderNode();
        GsMMC.applyMemory(matrices.length * 128);
        for (int i = 0; i < matrices.length; ++i) matrices[i] = new SpriteState();
        GsMMC.applyMemory(floatArrays.length * 16);
        for (int i = 0; i < floatArrays.length; ++i) floatArrays[i] = new float[4];
        GsMMC.applyMemory(entries.length * 160);
        for (int i = 0; i < entries.length; ++i) entries[i] = new Material();
        // 1024 * 512 bytes; floatBuffer is a view over the same memory, so both allocators write
        // one region.
        byteBuffer = Toolkit.getNativeBuffer(1024 * 512);
        GsMMC.applyMemory(byteBuffer.capacity());
        floatBuffer = byteBuffer.asFloatBuffer();

        for (int i = 0; i < passes.length; ++i){
            passes[i] = new SceneNode(i);
        }
    }

    public RenderNode nextNode(){
        RenderNode result = nodes[nodeIndex++];
        // Clears what the node held when last given out, since nodes are reused after wrapping.
        result.bind = null;
        result.op = null;
        result.kind = 0;
        if (nodeIndex >= nodes.length) nodeIndex = 0;
        return result;
    }

    public ByteBuffer allocBytes(int size){
        int elementSize = 4;
        // Rounds up to whole 4-byte units: with bufferOffset 3, allocBytes(10) sets the position
        // to byte 12 and moves the offset to 6, and a following allocFloats(5) starts at float 6.
        int numInts = (int)Math.ceil(size / (float)elementSize);
        ((Buffer) byteBuffer).position(bufferOffset * elementSize);
        bufferOffset += numInts;
        // Returns the shared buffer; callers write from its position before reset rewinds the
        // offset.
        return byteBuffer;
    }

    public FloatBuffer allocFloats(int size){
        ((Buffer) floatBuffer).position(bufferOffset);
        bufferOffset += size;
        return floatBuffer;
    }

    public SpriteState nextMatrix() {
        // Reset on hand-out, unlike nextEntry and nextFloatArray, which keep their previous
        // contents.
        SpriteState result = matrices[matrixIndex++];
        result.reset();
        return result;
    }

    public Material nextEntry() {
        return entries[entryIndex++];
    }

    public float[] nextFloatArray(){
        return floatArrays[floatArrayIndex++];
    }

    public void reset(){
        bufferOffset = 0;
        this.entryIndex = 0;
        this.floatArrayIndex = 0;
        this.matrixIndex = 0;
        // Looked up once per frame and attached to the six screen passes after their reset.
        ImageSpace screenSpace = ImageSpace.lookup("screen");
        for (int i = 0; i < passes.length; ++i) {
            passes[i].reset();
            if (i < 6) passes[i].cacheTexture = screenSpace;
        }
        // createPass starts handing out passes at index 6.
        passCount = 6;
        listeners.clear();

        backgroundCleared = false;
    }

    public SceneNode acquirePass(int v, int mask){
        // Sets the layer mask on an existing pass without changing passCount.
        SceneNode pass = passes[v];
        pass.layer = mask;
        return pass;
    }

    public SceneNode createPass(String v){
        ImageSpace cache = ImageSpace.lookup(v);
        // Throws once all 24 passes are in use; passCount only returns to 6 on reset.
        SceneNode result = passes[passCount++];
        result.cacheTexture = cache;
        return result;
    }

    public void render(AdaGL g){
        g.setBlendMode(0);
        g.setCullMode(0);
        g.setTestMode(1);
        g.disable(AdaGL.AGL_BLEND); // GL_BLEND
        g.enable(AdaGL.AGL_DEPTH_TEST); // GL_DEPTH_TEST
        g.depthMask(true);
        g.disable(AdaGL.AGL_CULL_FACE); // GL_CULL_FACE

        if (listeners.size() > 0){
            HashMap.Iterator it = listeners.values();
            while (it.hasNext()){
                Renderable r = (Renderable)it.next();
                r.render(g);
            }
        }
        ShaderManager.getCurrent().reset();
        g.checkStateApply();

        // Only the six screen passes are drawn here, each with background 0; passes from
        // createPass are not drawn by render.
        for (int i = 0; i < 6; ++i) {
            SceneNode pass = passes[i];
            renderPass(g, pass, 0);
        }

        RenderContext.clearFlush();
    }

    public void renderPass(AdaGL g, SceneNode pass, int backgroundIndex){
        // Empty passes are skipped unless maskLevel is 1, and those also need a depth texture and
        // a non-white background.
        if (pass.drawList.size() < 1 && pass.maskLevel != 1) return;
        if (pass.maskLevel == 1 && (!GsManager.hasDepthTexture() || GsManager.whiteBackground)) return;

        ImageSpace space = pass.cacheTexture;
        // A target with no memory is skipped before capture starts, so beginCapture and endCapture
        // stay paired.
        if (space.getMemory() == 0) return;

        space.beginCapture(g);

        // color | depth | stencil buffer bits
        int clearFlag = 17664;
        // Screen passes share one target: only the first clears it, and later unsorted ones clear
        // depth so each draws against its own depth.
        if (pass.layerIndex < 6) {
            if (!backgroundCleared) {
                if (clearColor[3] == 0 && !GsManager.whiteBackground) {
                    // depth | stencil buffer bits
                    clearFlag = 1280;
                } else {
                    g.clearColor(clearColor[0], clearColor[1], clearColor[2], 1);
                    // Zeroing alpha makes later frames clear only depth and stencil until
                    // clearColor[3] is set again.
                    clearColor[3] = 0;
                }
                g.setColor(RenderContext.white);
                g.clear(clearFlag);
                backgroundCleared = true;
            } else if (!pass.maskSorted) {
                g.setBlendMode(0);
                g.checkStateApply();
                g.clear(AdaGL.AGL_DEPTH_BUFFER_BIT);
            }
        }else{
            // Other passes clear by backgroundIndex: -1 depth only, 0 to 3 fully to transparent
            // black, transparent white, opaque black or opaque white; other values clear nothing.
            switch (backgroundIndex){
                case -1:
                    g.clear(AdaGL.AGL_DEPTH_BUFFER_BIT);
                    break;
                case 0:
                    g.clearColor(0, 0, 0, 0);
                    g.clear(clearFlag);
                    break;
                case 1:
                    g.clearColor(1, 1, 1, 0);
                    g.clear(clearFlag);
                    break;
                case 2:
                    g.clearColor(0, 0, 0, 1);
                    g.clear(clearFlag);
                    break;
                case 3:
                    g.clearColor(1, 1, 1, 1);
                    g.clear(clearFlag);
                    break;
            }
        }

        if (pass.maskLevel == 1) {
            g.enable(AdaGL.AGL_SCISSOR_TEST); // GL_SCISSOR_TEST
            // Leaves a 4-pixel border on each side, so a 256 by 128 target draws only in 248 by
            // 120 from (4, 4).
            g.scissor(4, 4, pass.cacheTexture.getWidth() - 8, pass.cacheTexture.getHeight() - 8);
        }
        pass.render(g, this);
        space.endCapture(g);

        if (pass.maskLevel == 1) {
            // Scissor is turned off only after endCapture.
            g.disable(AdaGL.AGL_SCISSOR_TEST);
        }
    }
}
