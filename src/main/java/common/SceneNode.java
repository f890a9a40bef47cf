/*
 * Collects render nodes for one view, orders them and replays them through AdaGL. One of
 * resetProjection, setViewport, setLayout or setLayoutSize builds the projection, view and inverse
 * view matrices and picks which of two sort orders is used. Nodes then arrive through addDraw, or
 * are routed from another node by submitToParent and forwardToChild. sortDrawList orders the list
 * and markBatchable flags neighbours that can share state; render then walks the list in order,
 * dispatching on each node's type code. A stencil mask stack of id and ref pairs lasts across
 * nodes within a pass, and reset clears the per-frame state for reuse.
 */
package common;

import adapter.AdaGL;

import java.util.Arrays;

import core.Matrix4;
import core.ObjVector;
import core.Vector3;
import core.Vector4;

import drawable.ImageSpace;
import drawable.NinePatch;
import drawable.QuadBatch;
import drawable.ShapeRenderer;
import drawable.TextArea;

import engine.FontRenderer;
import engine.GsManager;
import engine.ImageSprite;
import engine.ParticleEmitter;
import engine.ScriptSettings;
import engine.ShaderManager;

import math.Camera;
import math.FrustumCuller;

/* Scene node managing transforms, object list, and rendering. */
public final class SceneNode {
    public int layer;
    public int sortGroup;
    /**
     * Built in the constructor from the same buffer index that is stored in layerIndex.
     */
    public QuadBatch renderable;
    /**
     * The target and source frames decide whether custom meshes are drawn masked; see
     * drawCustomNode.
     */
    public ImageSpace targetFrame;
    public ImageSpace sourceFrame;
    public boolean modified;
    /* Child node that receives forwarded draws */
    public SceneNode child;
    /* Per-frame render node list; sorted before GL submission */
    public ObjVector drawList = new ObjVector();
    /* Uniform matrix 1 for custom meshes */
    public Matrix4 textureMatrix = new Matrix4();
    /* Uniform matrix 2 for custom meshes */
    public Matrix4 maskMatrix = new Matrix4();
    /* Saved view matrix stack (push/pop) */
    public Matrix4[] matrixStack = new Matrix4[32];
    /* Current matrix stack top */
    public int stackDepth = 0;
    /**
     * At level 0 render makes this node the shader host, and only at level 0 can custom meshes get
     * the mask matrices.
     */
    public int maskLevel;
    /* Parent node that receives submitted draws */
    public SceneNode parent;
    /**
     * Render attaches this texture as colour output when a run of clipped nodes ends, so it must
     * be set before such a transition occurs.
     */
    public ImageSpace cacheTexture;
    /* Values derived from the camera near/far ratio */
    public Vector4 maskUv;
    /* Camera copied from the last layout call */
    public Camera layout;
    /* Projection and inverse view matrices used during submission */
    public Matrix4 view;
    /**
     * Recomputed by view.invert at the end of every matrix setup; forwardToChild uses it to leave
     * this node's view space.
     */
    public Matrix4 viewInverse;
    public Matrix4 projection;
    /**
     * Returned as the live object by getBounds; reset zeroes only its w component.
     */
    public Vector4 bounds;
    public Vector4 lightColor = new Vector4();
    /**
     * Reset zeroes only m30 and m31 of this matrix.
     */
    public Matrix4 scratch;
    /* Active mask pairs, two ints per level */
    public int[] maskStack;
    /**
     * Number of ints in use in maskStack; pushMask adds two and popMask removes two, so it stays
     * even while only they and reset change it.
     */
    public int maskCount;
    /**
     * Static scratch matrix shared by every instance; its contents only have meaning within the
     * single call that fills it.
     */
    private static Matrix4 tmpMatrix = new Matrix4();
    /* Sort order: primary by layer, then by depth and blending */
    private static core.Comparable normalOrder = new core.Comparable() {
        // True only when first has the larger key: order, then sortDepth, then either clipping
        // and level (blended) or target hash and value (opaque).
        @Override
        public boolean compare(Object o1, Object o2) {
            RenderNode first, second;
            first = (RenderNode) o1;
            second = (RenderNode) o2;
            // Order decides first; sortDepth and the tie-breakers below are reached only when the
            // orders match.
            if (first.order < second.order) return false;
            if (first.order > second.order) return true;
            // The blended or opaque path is chosen by first.passMode alone.
            if (first.passMode > 0) {
                if (first.sortDepth < second.sortDepth) return false;
                if (first.sortDepth > second.sortDepth) return true;
                // Between nodes of equal order and depth, an unclipped first with a clipped second
                // returns true and the reverse returns false; only when both share clipping does
                // level decide.
                if (first.clipped != 0) {
                    if (second.clipped == 0) return false;
                } else {
                    if (second.clipped != 0) return true;
                }
                return (first.level > second.level);
            }
            // Opaque nodes compare depth first, then target hash, so nodes that draw the same
            // target tend to end up next to each other.
            if (first.sortDepth < second.sortDepth) return false;
            if (first.sortDepth > second.sortDepth) return true;
            /* Opaque pass: group by target, then by value for batching */
            int hash1, hash2;
            hash1 = first.target.hashCode();
            hash2 = second.target.hashCode();
            if (hash1 < hash2) return false;
            if (hash1 > hash2) return true;
            return (first.value > second.value);
        }
    };
    /**
     * Mask order used when maskSorted is true: bucket first, then, for masked nodes of equal kind,
     * the mask state, type and target hash.
     */
    private static core.Comparable maskOrder = new core.Comparable() {
        @Override
        public boolean compare(Object o1, Object o2) {
            RenderNode first, second;
            first = (RenderNode) o1;
            second = (RenderNode) o2;
            boolean isSwap = false;
            if (first.bucket < second.bucket) return false;
            if (first.bucket > second.bucket) return true;
            // Differing kinds return false, as do unmasked nodes once the buckets are equal.
            if (first.kind != second.kind) return false;
            if (first.masked) {
                // Shifting by 6 drops the low six bits, so full states are compared only inside
                // one group: 70 and 100 both give 1 and are compared, while 60 gives 0 and against
                // 70 returns false.
                if (first.maskState >> 6 == second.maskState >> 6) {
                    if (first.maskState < second.maskState) return false;
                    if (first.maskState > second.maskState) return true;
                    if (first.type < second.type) return false;
                    if (first.type > second.type) return true;
                    // A null target on either side ends the comparison with false instead of
                    // hashing it.
                    if (first.target == null) return false;
                    if (second.target == null) return false;
                    return (first.target.hashCode() > second.target.hashCode());
                }
            }
            return isSwap;
        }
    };

    /* Frustum planes extracted from projection * view */
    public FrustumCuller matrixApplier;
    /* Copy of the view matrix; saved and restored by push/pop */
    public Matrix4 viewSnapshot;
    /* Selects the mask-group sort order instead of the depth order */
    public boolean maskSorted;
    public int layerIndex;
    public boolean matricesValid;

    /**
     * All 32 stack matrices are allocated up front so pushMatrix and popMatrix only copy values
     * and never allocate.
     */
    public SceneNode(int bufIdx) {
        int i;
        view = new Matrix4();
        viewSnapshot = new Matrix4();
        projection = new Matrix4();
        matrixApplier = new FrustumCuller();
        // Holds four mask pairs at first; pushMask grows it when a deeper push needs more room.
        maskStack = new int[8];
        maskUv = new Vector4();
        layout = new Camera();
        bounds = new Vector4();
        scratch = new Matrix4();
        viewInverse = new Matrix4();
        renderable = new QuadBatch(bufIdx);
        int stackSize = matrixStack.length;
        for (i = 0; i < stackSize; i++) {
            matrixStack[i] = new Matrix4();
        }
        this.layerIndex = bufIdx;
    }

    /**
     * Drops the top id and ref pair. For example, a count of 4 falls to 2 and masking restarts
     * with stack entries 0 and 1, while a count of 2 falls to 0 and masking stops.
     */
    private void popMask(AdaGL gl) {
        /* Pop param pair pushed by pushMask */
        maskCount -= (maskCount >= 2 ? 2 : 0);
        /* Restore the previous mask param pair, or stop masking */
        if (maskCount >= 2) {
            gl.startMask(maskStack[maskCount - 2],
                    maskStack[maskCount - 1]);
        } else {
            gl.stopMask();
        }
    }

    /**
     * The test is written as !(x >= 0), so a negative or NaN width or height pops the current mask
     * instead of pushing a new one.
     */
    private void beginMask(AdaGL gl, float srcX, float srcY,
                           float width, float height,
                           int off, int map, int targetId, int value) {
        if (!(width >= 0 && height >= 0)) {
            popMask(gl);
            return;
        }
        // The mask is defined first, its rectangle is drawn with mode 6, and only then is the pair
        // pushed and masking started with map as id and value as ref.
        gl.defineMask(off, map, targetId);
        /* Draw the mask shape, then start masking with it */
        ShaderManager.setReady(false);
        ShapeRenderer.drawRect(gl, srcX, srcY, width, height, 6);
        pushMask(gl, map, value);
    }

    /* Pushes a mask param pair and starts masking with it */
    private void pushMask(AdaGL gl, int destId, int maskRef) {
        // Capacity doubles when full; with the initial eight ints, pushing a fifth pair grows the
        // array to 16.
        if (maskCount + 2 > maskStack.length) {
            maskStack = Arrays.copyOf(maskStack, maskStack.length * 2);
        }
        maskStack[maskCount++] = destId;
        maskStack[maskCount++] = maskRef;
        gl.startMask(destId, maskRef);
    }

    /* Executes a single custom mesh primitive. */
    private void drawCustomNode(AdaGL gl, RenderPool pool, RenderNode node) {
        // Masking needs a source frame at mask level 0, plus either a target frame or a material
        // type other than 2; otherwise the flag ends false and no uniforms are uploaded.
        boolean isMasked = false;
        Material mat;
        if (sourceFrame != null) {
            if (maskLevel == 0) isMasked = true;
        }
        mat = (Material) node.data;
        if (isMasked) {
            if (targetFrame != null || mat.type != 2) {
                gl.setUniMat(1, textureMatrix);
                gl.setUniMat(2, maskMatrix);
            } else isMasked = false;
        }
        ((Mesh) node.target).draw(gl, pool.floatBuffer,
                node.value, node.param3, mat, node.x,
                node.clipped, isMasked, maskLevel,
                (node.flipY ? 1 : 0));
        // Leaves cull mode 0 for the nodes that follow, whatever the mesh draw set.
        gl.setCullMode(0);
    }

    /* Executes a sprite image primitive. */
    private static void drawSprite(AdaGL gl, RenderNode node) {
        // The z scale stays at 1; only x and y pick up image scale and flipping.
        float scale = 1.0f;
        ImageSpace image;
        Matrix4 curView;
        image = (ImageSpace) node.target;
        if (image.isScaled()) {
            // Only scaled images undo the pixel offset, by subtracting it from the translation
            // column of the current model view.
            if (GsManager.getOffsetX() != 0 || GsManager.getOffsetY() != 0) {
                /* Shift model X and Y back by the pixel offset */
                curView = gl.getViewModelMatrix();
                curView.m03 -= GsManager.getOffsetX();
                curView.m13 -= GsManager.getOffsetY();
                gl.setViewModelMatrix(curView);
            }
        }
        gl.translate(node.x, node.y, 0.0f);
        // With a resolution index of 0 or less and an unscaled image, only the vertical flip
        // applies. Otherwise, with a view scale of 2 and an image scale of 2, the local scale is 1
        // and the image shows at 2x overall.
        if (GsManager.getResolutionIndex() <= 0 && !image.isScaled()) {
            gl.scale(1, node.flipY ? -1 : 1, scale);
        } else {
            /* Apply the image scale divided by the view scale */
            gl.scale(image.getScaleX() / GsManager.getViewScale(),
                    (node.flipY ? -1 : 1) * image.getScaleY() / GsManager.getViewScale(), scale);
        }
        /* Combined X/Y offset shift */
        float offX, offY;
        // Anchor offsets come from node.value and the image size; y is negated before translating.
        offX = ImageSprite.horizontalOffset(node.value, image.getWidth());
        offY = ImageSprite.verticalOffset(node.value, image.getHeight());
        if (offX != 0 || offY != 0) {
            gl.translate(offX, -offY, 0.0f);
        }
        // The region arguments come from param3 through param6.
        image.drawRegion(gl, node.param3, node.param4, node.param5, node.param6);
    }

    /* Draws the frame onto the default framebuffer at the real screen size */
    private static void drawToScreen(AdaGL gl, ImageSpace source) {
        // Quality index below 1 skips the screen copy entirely.
        if (GsManager.getQualityIndex() < 1) return;
        int cur, w, h;
        // The previous framebuffer binding is kept so it can be rebound after drawing to the
        // default framebuffer 0.
        cur = gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, 0);
        w = ScriptSettings.realScreenW;
        h = ScriptSettings.realScreenH;
        gl.pushViewPort(0, 0, w, h);
        gl.useOrthoProjection(1.0f, -1.0f);
        gl.setBlendMode(1);
        gl.setTestMode(0);
        // Stretches the source to the real screen and flips it vertically; a 640x360 source on a
        // 1280x720 screen gives scales 2 and -2.
        gl.scale((float) w / source.getWidth(), -((float) h / source.getHeight()), 1);
        source.drawRegion(gl, 0, 0, -1, -1);
        gl.popViewPort();
        gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, cur);
    }

    /* Draws one frame into another, flipped vertically and scaled to fill it */
    private static void blitFrame(AdaGL gl, ImageSpace source, ImageSpace target) {
        // A target with zero memory is skipped before any capture begins.
        if (target.getMemory() == 0) return;
        target.beginCapture(gl);
        int mask = AdaGL.AGL_COLOR_BUFFER_BIT;
        // Type 2 targets clear only depth; other targets clear colour to transparent black.
        if (target.getType() == 2) {
            mask = AdaGL.AGL_DEPTH_BUFFER_BIT;
        } else gl.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.clear(mask);
        gl.useOrthoProjection(1.0f, -1.0f);
        // Blend mode 0 here, unlike the blend mode 1 used by drawToScreen.
        gl.setBlendMode(0);
        gl.setTestMode(0);
        gl.scale(((float) target.getWidth() / source.getWidth()),
                -((float) target.getHeight() / source.getHeight()), 1);
        source.drawRegion(gl, 0, 0, -1, -1);
        target.endCapture(gl);
    }

    /**
     * Only acts while a pair is on the stack; brackets nested passes, screen copies and blits so
     * those draws are not clipped by this node's mask.
     */
    private void disableMaskTest(AdaGL gl) {
        /* Turn the stencil test off while masks are active */
        if (maskCount >= 2) {
            gl.disable(AdaGL.AGL_STENCIL_TEST);
        }
    }

    /**
     * Re-enables the test and re-issues the top pair so masking matches this node's stack again
     * after the bracketed draw.
     */
    private void enableMaskTest(AdaGL gl) {
        /* Restore the stencil test and the current mask pair */
        if (maskCount >= 2) {
            gl.enable(AdaGL.AGL_STENCIL_TEST);
            gl.startMask(maskStack[maskCount - 2],
                    maskStack[maskCount - 1]);
        }
    }

    /**
     * Only called from setLayout for cameras with a field of view of 0.
     */
    private void applyViewScale() {
        Vector3 origin;
        float toViewScale;
        origin = layout.getPosition();
        float rOff;
        rOff = GsManager.getOffsetY();
        // Half the vertical pixel offset is removed before scaling.
        if (rOff != 0) {
            view.translate(0.0f, -rOff / 2.0f, 0.0f);
        }
        /* Scale the view about the camera position */
        view.translate(origin.x, origin.y, 0);
        toViewScale = GsManager.getViewScale();
        view.scale(toViewScale, toViewScale, toViewScale);
        view.translate(-origin.x, -origin.y, 0);
    }

    /**
     * Must run after the view is final, since the planes come from projection times view.
     */
    private void updateMatrices() {
        tmpMatrix.fromMatrix(projection);
        tmpMatrix.mul(view);
        matrixApplier.extractPlanes(tmpMatrix);
    }

    /**
     * With near 1 and far 4: u = 4, v = -1.5, u becomes 2.5, and maskUv is (-1.5, 2.5, -0.375,
     * 0.625). A near of 0 gives infinite or NaN components.
     */
    private void updateUvs() {
        float mulFar, maxNear, u, v;
        maxNear = layout.getNear();
        mulFar = layout.getFar();
        u = (mulFar / maxNear);
        v = (1 - u) / 2;
        u = (1 + u) / 2;
        maskUv.set(v, u, v / mulFar, u / mulFar);
    }

    /**
     * Builds a screen-space projection with the top edge at y 0 and y growing down. The view
     * applies the pixel offset and then the view scale, whatever the resolution index. The frustum
     * planes are not rebuilt here.
     */
    public void resetProjection() {
        int[] vp;
        vp = GsManager.getViewport();
        projection.fromFrustum(0.0f, vp[2],
                vp[3], 0.0f, 1.0f, -1.0f, true);
        view.loadIdentity();
        /* Includes the pixel offset before scaling */
        if (GsManager.getOffsetX() != 0 || GsManager.getOffsetY() != 0) {
            view.translate(GsManager.getOffsetX(), GsManager.getOffsetY(), 0);
        }
        view.scale(GsManager.getViewScale(), GsManager.getViewScale(), 1.0f);
        view.invert(viewInverse);
        viewSnapshot.fromMatrix(view);
        matricesValid = true;
        // True selects maskOrder in sortDrawList.
        maskSorted = true;
    }

    /* Sets up an orthographic projection for the given size */
    public void setViewport(int wid, int hei) {
        // Same layout as resetProjection but sized by the caller, with no pixel offset.
        projection.fromFrustum(0.0f, wid,
                hei, 0.0f, 1.0f, -1.0f, true);
        view.loadIdentity();
        /* View scale applies only when the resolution index is positive */
        if (GsManager.getResolutionIndex() > 0) {
            view.scale(GsManager.getViewScale(), GsManager.getViewScale(), 1.0f);
        }
        view.invert(viewInverse);
        viewSnapshot.fromMatrix(view);
        matricesValid = true;
        maskSorted = true;
    }

    /**
     * Expects the list already sorted and batch-marked, since each node's batchable flag is handed
     * to ShaderManager before its state is set.
     */
    public void render(AdaGL gl, RenderPool pool) {
        float lastClipped = 0.0f, lastTestMode = 0.0f;
        boolean hasRctStencil = false;
        float[] batchableColor = null;
        gl.setProjectionMatrix(projection);
        gl.setViewMatrix(view);
        layout.applyShaderParams();
        if (maskLevel == 0) ShaderManager.setHost(this);
        gl.checkStateApply();
        // The size is read again on every pass over the list.
        for (int x = 0; x < drawList.size(); x++) {
            RenderNode node = (RenderNode) drawList.get(x);
            ShaderManager.setReady(node.batchable);
            // Without a depth texture no node counts as clipped; with one, a state in mode 1
            // forces clipping and clipped nodes get test mode 0.
            if (!GsManager.hasDepthTexture()) {
                node.clipped = 0;
            } else {
                if (node.state != null) {
                    if (node.state.mode == 1) {
                        node.clipped = 1;
                    }
                }
                if (node.clipped != 0) {
                    node.testMode = 0;
                }
            }
            // The first unclipped node after a clipped one swaps texture unit 6 for the cache
            // texture; for clipped values 1, 1, 0 this happens at the third node.
            if (lastClipped != 0.0f && node.clipped == 0) {
                ShaderManager.getCurrent().unbindTexture(gl, 6);
                cacheTexture.attachColor(gl);
                hasRctStencil = true;
            }
            lastClipped = node.clipped;
            // A white background overwrites the node's own pass mode with 2 and sets cull mode 2.
            if (GsManager.whiteBackground) {
                gl.setCullMode(2);
                node.passMode = 2;
            }
            gl.setViewModelMatrix(node.transform);
            /* Skip redundant uploads when color is unchanged */
            if (batchableColor != node.colors) {
                gl.setColor(node.colors);
                batchableColor = node.colors;
            }
            ShaderManager.setCallback(node.state);
            ShaderManager.setEnabled(node.useDepth);
            gl.setBlendMode(node.passMode);
            gl.setTestMode(node.testMode);
            // Type codes 10 to 13 draw shapes, 20s image cells, 30s text, 40s meshes and
            // particles, 51 to 55 masks and quads, 60s nested passes and frame copies. Any other
            // code sets state but draws nothing.
            switch (node.type) {
                case 10: {
                    ShapeRenderer.drawRect(gl, node.x, node.y, node.width, node.height,
                            (node.flipY ? 6 : 2));
                    break;
                }
                case 11: {
                    ShapeRenderer.drawCircle(gl, node.x, node.y, node.value,
                            node.param3, node.param4,
                            (node.flipY ? 6 : 3));
                    break;
                }
                case 12: {
                    ShapeRenderer.drawTriangle(gl, node.x, node.y, node.width, node.height,
                            node.param1, node.param2);
                    break;
                }
                case 13: {
                    ShapeRenderer.drawPolygon(gl, pool.byteBuffer, node.value,
                            (node.flipY ? 4 : 2));
                    break;
                }
                case 20: {
                    NinePatch cell = (NinePatch) node.data;
                    cell.drawLabelAt(gl, (ImageSprite) node.target,
                            node.text, node.value, node.flipY,
                            node.param3, node.param4);
                    break;
                }
                case 21: {
                    ((NinePatch) node.data).drawAt(gl, (ImageSprite) node.target,
                            node.x, node.y, node.value, node.flipY);
                    break;
                }
                case 22: {
                    ((ImageSprite) node.target).drawFrames(gl, node.value, node.clipped);
                    break;
                }
                case 30: {
                    ((TextArea) node.target).drawImages(gl, (ImageSprite) node.data,
                            node.value, node.param3);
                    break;
                }
                case 31: {
                    ((TextArea) node.target).drawText(gl, node.value, node.param3);
                    break;
                }
                case 32: {
                    String text = (String) node.data;
                    FontRenderer font = (FontRenderer) node.target;
                    font.draw(gl, text, node.value, node.param3,
                            node.param4, node.flipY,
                            node.param5, node.param6);
                    break;
                }
                // Type 51 defines and pushes a mask, 52 only defines one, 53 only pushes a pair,
                // and 54 pops.
                case 51: {
                    beginMask(gl, node.x, node.y, node.width, node.height, node.value,
                            node.param3, node.param4, node.param5);
                    break;
                }
                case 52: {
                    gl.defineMask(node.value, node.param3, node.param4);
                    break;
                }
                case 53: {
                    pushMask(gl, node.value, node.param3);
                    break;
                }
                case 54: {
                    popMask(gl);
                    break;
                }
                case 55: {
                    QuadBatch.draw(gl, (ImageSprite) node.target, (float[]) node.data, node.value);
                    break;
                }
                case 40: {
                    drawCustomNode(gl, pool, node);
                    break;
                }
                case 41: {
                    ((ParticleEmitter) node.target).submit(gl, pool.floatBuffer, (ImageSprite) node.data, node.value,
                            node.clipped);
                    break;
                }
                case 42: {
                    ParticleEmitter em = (ParticleEmitter) node.target;
                    em.drawBatch(gl, pool.byteBuffer, (ImageSprite) node.data, node.value, node.flipY);
                    break;
                }
                case 60: {
                    /* Render a nested node with the stencil test off, then restore this node's state */
                    gl.setBlendMode(0);
                    gl.checkStateApply();
                    disableMaskTest(gl);
                    SceneNode nested = (SceneNode) node.target;
                    pool.renderPass(gl, nested, node.value);
                    enableMaskTest(gl);
                    ShaderManager.setHost(this);
                    layout.applyShaderParams();
                    // Clearing the remembered colour forces the next node to upload its colour,
                    // since the nested pass set its own.
                    batchableColor = null;
                    break;
                }
                case 61: {
                    drawSprite(gl, node);
                    break;
                }
                case 62: {
                    disableMaskTest(gl);
                    drawToScreen(gl, (ImageSpace) node.target);
                    // Drawing to the screen marks the pool's background as not cleared.
                    pool.backgroundCleared = false;
                    enableMaskTest(gl);
                    break;
                }
                case 63: {
                    disableMaskTest(gl);
                    blitFrame(gl, (ImageSpace) node.target, (ImageSpace) node.data);
                    enableMaskTest(gl);
                    break;
                }
            }
            // After a cache texture switch, the next change of test mode flushes pending GL work
            // once.
            if (hasRctStencil && lastTestMode != node.testMode) {
                gl.flush();
                hasRctStencil = false;
            }
            lastTestMode = node.testMode;
        }
    }

    /**
     * Hands the node over unchanged; unlike forwardToChild, its transform is not re-expressed.
     * Does nothing without a parent.
     */
    public void submitToParent(RenderNode node) {
        SceneNode nested = this.parent;
        if (nested != null) {
            nested.addDraw(node);
        }
    }

    /**
     * Camera matrices use the current viewport size. View scale is applied only for a field of
     * view of 0, and before the planes, UVs and inverse are derived, so all of them include it.
     */
    public void setLayout(Camera cam) {
        int[] vp;
        vp = GsManager.getViewport();
        cam.buildMatrices(projection, view, vp[2], vp[3]);
        /* Keep a copy of the camera for later use */
        layout.copyFrom(cam);
        if (cam.getFov() == 0.0f) applyViewScale();
        updateMatrices();
        updateUvs();
        view.invert(viewInverse);
        viewSnapshot.fromMatrix(view);
        matricesValid = true;
        // False selects normalOrder in sortDrawList.
        maskSorted = false;
    }

    /**
     * The camera is copied first and the matrices are built from the copy at the caller's size; no
     * view scale is applied.
     */
    public void setLayoutSize(Camera cam, int w, int h) {
        layout.copyFrom(cam);
        layout.buildMatrices(projection, view, w, h);
        updateMatrices();
        updateUvs();
        view.invert(viewInverse);
        viewSnapshot.fromMatrix(view);
        matricesValid = true;
        maskSorted = false;
    }

    public void forwardToChild(RenderNode node) {
        if (child != null) {
            /* Re-express the node's transform in the child's view space */
            viewInverse.mul(node.transform, tmpMatrix);
            child.view.mul(tmpMatrix, node.transform);
            child.addDraw(node);
        }
    }

    /**
     * Saves the view snapshot, not the view itself; after 32 levels further pushes are ignored.
     */
    public void pushMatrix() {
        if (stackDepth < matrixStack.length) {
            matrixStack[stackDepth++]
                    .fromMatrix(viewSnapshot);
        }
    }

    /**
     * Popping an empty stack leaves the snapshot unchanged.
     */
    public void popMatrix() {
        if (stackDepth > 0) {
            viewSnapshot.fromMatrix(
                    matrixStack[--stackDepth]);
        }
    }

    /**
     * Appends without checking for duplicates; the same node added twice is drawn twice.
     */
    public void addDraw(RenderNode node) {
        drawList.append(node);
    }

    /**
     * Linked parent and child lists are sorted first, then the links are cleared, so
     * submitToParent and forwardToChild do nothing until new links are set.
     */
    public void sortDrawList() {
        if (this.parent != null) {
            this.parent.sortDrawList();
            this.parent = null;
        }
        if (this.child != null) {
            this.child.sortDrawList();
            this.child = null;
        }
        if (!maskSorted) {
            this.drawList.mergeSort(0,
                    this.drawList.size(), normalOrder);
        } else {
            this.drawList.mergeSort(0,
                    this.drawList.size(), maskOrder);
        }
    }

    /* Marks a node batchable when it matches the node before it */
    public void markBatchable() {
        int x;
        RenderNode prev, next;
        for (x = 1; x < drawList.size(); x++) {
            prev = (RenderNode) drawList.get(x - 1);
            next = (RenderNode) drawList.get(x);
            if (prev.type == next.type &&
                    prev.target == next.target &&
                    prev.useDepth == next.useDepth) {
                switch (prev.type) {
                    case 30:
                    case 31: {
                        break;
                    }
                    case 32: {
                        // Font nodes batch only when param3, param4, param5 and the flip all
                        // match.
                        next.batchable = (prev.param3 == next.param3) &&
                                (prev.param4 == next.param4) &&
                                (prev.param5 == next.param5) &&
                                (prev.flipY == next.flipY);
                        break;
                    }
                    default: {
                        next.batchable = (prev.state == next.state) &&
                                (prev.clipped == next.clipped);
                        break;
                    }
                }
            }
        }
    }

    public Vector4 getBounds() {
        return bounds;
    }

    /**
     * Clears per-frame lists and links while keeping the matrices, the stack arrays and any grown
     * mask array; maskSorted keeps its value.
     */
    public void reset() {
        drawList.clear();
        stackDepth = 0;
        sortGroup = 0;
        layer = 0;
        maskCount = 0;
        maskLevel = 0;
        targetFrame = sourceFrame = null;
        parent = child = null;
        modified = false;
        cacheTexture = null;
        matricesValid = false;
        scratch.m31 = scratch.m30 = 0.0f;
        bounds.w = 0.0f;
    }
}
