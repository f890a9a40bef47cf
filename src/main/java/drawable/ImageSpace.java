/*
 * Manages named off-screen render targets. The public constructor registers a template by name in
 * a static map, and lookup turns that template into a sized copy cached in VideoMemoryManager. The
 * copy builds its framebuffer lazily on the first capture, draw or texture request. beginCapture
 * and endCapture must be called as a pair around drawing into the target: they bind the
 * framebuffer, reattach the depth texture when needed, and save and restore the viewport and both
 * matrices. resolve detaches the depth texture so it can be sampled, and drawRegion draws the
 * result as a textured quad through the current shader.
 */
package drawable;

import adapter.AdaGL;

import common.MemoryG;
import common.RenderItem;
import common.Renderable2;
import common.Toolkit;

import core.HashMap;
import core.Matrix4;

import engine.GsManager;
import engine.ScriptSettings;
import engine.ShaderException;
import engine.ShaderManager;
import engine.VideoMemoryManager;

import shader.BaseShader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ImageSpace implements MemoryG, Renderable2 {
    /**
     * Indexed by type: type 0 stores RGBA, type 1 RGB, and type 2 holds 0, for which
     * createFramebuffer makes no color texture.
     */
    public static final int[] internalFormats;
    /**
     * Bytes per pixel for each type, used only for the memory estimate; type 2 counts 0.
     */
    public static final int[] channelCounts;
    /**
     * 64 bytes, exactly the four vertices of four floats each that drawRegion writes.
     */
    private static ByteBuffer vertexBuffer;
    /**
     * Template spaces keyed by name; lookup builds copies from these and never returns a template
     * itself.
     */
    private static HashMap spaces;
    /**
     * Width and height handed to the shader by drawRegion; shared by all instances, so each draw
     * overwrites them.
     */
    private static float[] scratchSizes;
    /**
     * Receives generated GL ids for all instances; each creator returns element 0 before the next
     * gen call overwrites it.
     */
    private static int[] scratchIds;
    /**
     * True while the depth texture is attached to the framebuffer, so attachColor and detachColor
     * do not repeat the attach or detach.
     */
    private boolean attached;
    /**
     * Set by createFramebuffer when depth textures are supported and the quality index is above 0;
     * colorId is then a texture rather than a renderbuffer.
     */
    private boolean multisampled;
    private int lastFrameTick;
    private Matrix4 savedProjection;
    private Matrix4 savedView;
    private int savedFramebuffer;
    /**
     * Set after each capturing endCapture; from then on beginCapture refuses to rebuild a
     * framebuffer that has since been released.
     */
    private boolean invalid;
    private int framebufferId;
    private int depthBufferId;
    /**
     * Holds the depth, or packed depth-stencil, attachment: a texture when multisampled, otherwise
     * a renderbuffer.
     */
    private int colorId;
    /**
     * The color texture that drawRegion and getTextureId use; it stays 0 for type 2.
     */
    private int resolvedId;
    /**
     * In scale mode 2 this is the ratio of the exact device-derived size to the rounded even size;
     * in every other mode it stays 1.
     */
    private float scaleX;
    private float scaleY;
    private int width;
    private int height;
    private int type;
    /**
     * Mode 0 adds a depth attachment and, unless the space is named screen, counts 4 extra bytes
     * per pixel; any other value makes a color-only target.
     */
    private int mode;
    /**
     * Chooses how the copy constructor sizes the target; in mode 2 the template width and height
     * divide the device size.
     */
    private int scaleMode;
    private String name;
    private int memorySize;
    
    static {
        internalFormats = new int[] { AdaGL.AGL_RGBA, AdaGL.AGL_RGB, 0 };
        channelCounts = new int[] { 4, 3, 0 };
        vertexBuffer = Toolkit.getNativeBuffer(64);
        spaces = new HashMap();
        scratchSizes = new float[2];
        scratchIds = new int[2];
    }
    
    /**
     * Builds the sized copy for lookup from a template. Scale mode 0 multiplies the template size
     * by the view scale, 1 keeps it, 2 divides the device size by it, and any other value uses the
     * device size. Also fills the memory estimate that VideoMemoryManager reads.
     */
    private ImageSpace(ImageSpace base) {
        super();
        this.savedProjection = new Matrix4();
        this.savedView = new Matrix4();
        this.savedFramebuffer = 0;
        this.invalid = false;
        this.framebufferId = 0;
        this.depthBufferId = 0;
        this.colorId = 0;
        this.resolvedId = 0;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        // A resolution index below 1 counts as a preview, which also forces a view scale of 1 in
        // mode 0.
        boolean preview = GsManager.getResolutionIndex() < 1;
        int deviceW = ScriptSettings.getNum("RealScreenW");
        int deviceH = ScriptSettings.getNum("RealScreenH");
        int viewW = ScriptSettings.getNum("ScreenW");
        int viewH = ScriptSettings.getNum("ScreenH");
        if (preview) {
            // previews never exceed logical viewport
            deviceW = Math.min(deviceW, viewW);
        }
        if (preview) {
            deviceH = Math.min(deviceH, viewH);
        }
        switch (base.scaleMode) {
            case 0: {
                // Example: a 301x200 template at scale 1.5 gives 451.5 and 300, which round up to
                // the even sizes 452 and 300.
                float curScale = preview ? 1f : GsManager.getViewScale();
                this.width = roundUpEven(base.width * curScale);
                this.height = roundUpEven(base.height * curScale);
                break;
            }
            case 1: {
                this.width = base.width;
                this.height = base.height;
                break;
            }
            case 2: {
                // Example: device width 1281 and template width 4 give 320.25, which rounds up to
                // 322 and leaves scaleX at 320.25/322, about 0.9946.
                this.scaleX = (float)deviceW / base.width;
                this.width = this.roundUpEven(this.scaleX);
                this.scaleX = this.scaleX / this.width;
                this.scaleY = (float)deviceH / base.height;
                this.height = this.roundUpEven(this.scaleY);
                this.scaleY = this.scaleY / (float)this.height;
                break;
            }
            default: {
                this.width = deviceW;
                this.height = deviceH;
                break;
            }
        }
        this.type = base.type;
        this.mode = base.mode;
        this.scaleMode = base.scaleMode;
        this.name = base.name;
        // Example: a 640x360 target of type 0 in mode 0, not named screen, counts 4*230400 plus
        // 4*230400 = 1843200 bytes. A zero result makes drawRegion skip drawing.
        int pixelCount = this.width * this.height;
        this.memorySize = ImageSpace.channelCounts[this.type] * pixelCount;
        if (!this.name.equals("screen") && this.mode == 0) {
            this.memorySize += pixelCount * 4;
        }
    }
    
    /**
     * Registers a template under its name; it holds only the requested parameters and owns no GL
     * objects.
     */
    public ImageSpace(String name, int width, int height, int type, int mode, int scaleMode) {
        super();
        this.savedProjection = new Matrix4();
        this.savedView = new Matrix4();
        this.savedFramebuffer = 0;
        this.invalid = false;
        this.framebufferId = 0;
        this.depthBufferId = 0;
        this.colorId = 0;
        this.resolvedId = 0;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.width = width;
        this.height = height;
        this.type = type;
        this.mode = mode;
        this.scaleMode = scaleMode;
        this.name = name;
        ImageSpace.spaces.put(name, this);
    }
    
    /**
     * Rounds up to the next even integer: 5.3 gives ceil(2.65)*2 = 6, and 4.0 stays 4.
     */
    private int roundUpEven(float scale) {
        return (int)Math.ceil(scale / 2.0f) * 2;
    }
    
    // ---- GL resource creators ----
    
    private int createColorTexture(AdaGL gl, boolean isPackedDepth) {
        // Creates a linear, edge-clamped depth texture with no initial data and attaches it to the
        // bound framebuffer. It uses packed 24-bit depth with 8-bit stencil when supported, else
        // 16-bit depth. The previous texture binding is restored, and attached is set because the
        // attach has already happened.
        gl.genTextures(1, ImageSpace.scratchIds, 0);
        int prevTex = gl.bindTexture(AdaGL.AGL_TEXTURE_2D, ImageSpace.scratchIds[0]);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_S, AdaGL.AGL_CLAMP_TO_EDGE);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_T, AdaGL.AGL_CLAMP_TO_EDGE);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MIN_FILTER, AdaGL.AGL_LINEAR);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MAG_FILTER, AdaGL.AGL_LINEAR);
        final int attach = isPackedDepth ? AdaGL.AGL_DEPTH_STENCIL_ATTACHMENT : AdaGL.AGL_DEPTH_ATTACHMENT;
        if (isPackedDepth) {
            gl.texImage2D(AdaGL.AGL_TEXTURE_2D, 0, AdaGL.AGL_DEPTH_STENCIL_OES, this.width, this.height, 0, AdaGL.AGL_DEPTH_STENCIL_OES, AdaGL.AGL_UNSIGNED_INT_24_8_OES, null);
        } else {
            gl.texImage2D(AdaGL.AGL_TEXTURE_2D, 0, AdaGL.AGL_DEPTH_COMPONENT, this.width, this.height, 0, AdaGL.AGL_DEPTH_COMPONENT, AdaGL.AGL_UNSIGNED_SHORT, null);
        }
        gl.framebufferTexture2D(AdaGL.AGL_FRAMEBUFFER, attach, AdaGL.AGL_TEXTURE_2D, ImageSpace.scratchIds[0], 0);
        gl.bindTexture(AdaGL.AGL_TEXTURE_2D, prevTex);
        this.attached = true;
        return ImageSpace.scratchIds[0];
    }
    
    /**
     * Renderbuffer counterpart used when not multisampled: 24-bit depth, packed with stencil when
     * supported, attached to the bound framebuffer.
     */
    private int createDepthRenderbuffer(AdaGL gl, boolean isPackedDepth) {
        gl.genRenderbuffers(1, ImageSpace.scratchIds, 0);
        gl.bindRenderbuffer(AdaGL.AGL_RENDERBUFFER, ImageSpace.scratchIds[0]);
        final int attach = isPackedDepth ? AdaGL.AGL_DEPTH_STENCIL_ATTACHMENT : AdaGL.AGL_DEPTH_ATTACHMENT;
        if (isPackedDepth) {
            gl.renderbufferStorage(AdaGL.AGL_RENDERBUFFER, AdaGL.AGL_DEPTH24_STENCIL8_OES, this.width, this.height);
        } else {
            gl.renderbufferStorage(AdaGL.AGL_RENDERBUFFER, AdaGL.AGL_DEPTH_COMPONENT24_OES, this.width, this.height);
        }
        gl.framebufferRenderbuffer(AdaGL.AGL_FRAMEBUFFER, attach, AdaGL.AGL_RENDERBUFFER, ImageSpace.scratchIds[0]);
        return ImageSpace.scratchIds[0];
    }
    
    // ---- Static manager ----
    
    public static void registerDefaults() {
        // Defines the built-in templates, all sized from the device resolution. screen is full
        // size with RGBA and depth, postE is half size with RGB and depth, and the rest are
        // color-only RGB targets at half, quarter and eighth size.
        new ImageSpace("screen", 1, 1, 0, 0, 2);
        new ImageSpace("postE", 2, 2, 1, 0, 2);
        new ImageSpace("post2", 2, 2, 1, 1, 2);
        new ImageSpace("posta", 2, 2, 1, 1, 2);
        new ImageSpace("post4", 4, 4, 1, 1, 2);
        new ImageSpace("postb", 4, 4, 1, 1, 2);
        new ImageSpace("post8", 8, 8, 1, 1, 2);
        new ImageSpace("postc", 8, 8, 1, 1, 2);
    }
    
    public static void releaseAll() {
        // Discards each cached copy by template name; the templates stay in the map, so lookup can
        // build them again.
        HashMap.Iterator keyIter = ImageSpace.spaces.keys();
        while (keyIter.hasNext()) {
            final String nm = (String)keyIter.next();
            VideoMemoryManager.discard(nm);
        }
    }
    
    public static ImageSpace lookup(final String spaceName) {
        // getCached receives the name string. equals accepts a String, so this matches the cached
        // instance.
        ImageSpace instance = (ImageSpace)VideoMemoryManager.getCached(spaceName);
        // With no cached copy, build one from the template, or throw if the name was never
        // defined.
        if (instance == null) {
            final ImageSpace baseSpace = (ImageSpace)ImageSpace.spaces.get(spaceName);
            if (baseSpace == null) {
                throw new ShaderException("Space undefined " + spaceName);
            }
            instance = new ImageSpace(baseSpace);
            VideoMemoryManager.register(instance);
        }
        // Stamping the frame tick keeps isDiscardable false for the rest of this frame.
        instance.lastFrameTick = GsManager.getFrameTick();
        return instance;
    }
    
    // ---- Creation ----
    
    private int createTexture(AdaGL gl) {
        // Creates a color texture in this type's format with no initial pixel data and attaches it
        // as color attachment 0 of the bound framebuffer.
        gl.genTextures(1, ImageSpace.scratchIds, 0);
        int prevTex = gl.bindTexture(AdaGL.AGL_TEXTURE_2D, ImageSpace.scratchIds[0]);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_S, AdaGL.AGL_CLAMP_TO_EDGE);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_T, AdaGL.AGL_CLAMP_TO_EDGE);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MIN_FILTER, AdaGL.AGL_LINEAR);
        gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MAG_FILTER, AdaGL.AGL_LINEAR);
        int fmt = ImageSpace.internalFormats[this.type];
        gl.texImage2D(AdaGL.AGL_TEXTURE_2D, 0, fmt, this.width, this.height, 0, fmt, AdaGL.AGL_UNSIGNED_BYTE, null);
        gl.framebufferTexture2D(AdaGL.AGL_FRAMEBUFFER, AdaGL.AGL_COLOR_ATTACHMENT0, AdaGL.AGL_TEXTURE_2D, ImageSpace.scratchIds[0], 0);
        gl.bindTexture(AdaGL.AGL_TEXTURE_2D, prevTex);
        return ImageSpace.scratchIds[0];
    }
    
    private int createRenderbuffer(AdaGL gl) {
        // 8-bit stencil renderbuffer, created only for the screen space when packed depth-stencil
        // is unavailable.
        gl.genRenderbuffers(1, ImageSpace.scratchIds, 0);
        gl.bindRenderbuffer(AdaGL.AGL_RENDERBUFFER, ImageSpace.scratchIds[0]);
        gl.renderbufferStorage(AdaGL.AGL_RENDERBUFFER, AdaGL.AGL_STENCIL_INDEX8, this.width, this.height);
        gl.framebufferRenderbuffer(AdaGL.AGL_FRAMEBUFFER, AdaGL.AGL_STENCIL_ATTACHMENT, AdaGL.AGL_RENDERBUFFER, ImageSpace.scratchIds[0]);
        return ImageSpace.scratchIds[0];
    }
    
    private void createFramebuffer(AdaGL gl) {
        // Builds every attachment while this framebuffer is bound, then restores the previous
        // binding so the caller's framebuffer state is unchanged.
        gl.genFramebuffers(1, ImageSpace.scratchIds, 0);
        this.framebufferId = ImageSpace.scratchIds[0];
        int prevFb = gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, this.framebufferId);
        if (this.type != 2) {
            this.resolvedId = this.createTexture(gl);
        }
        boolean isPackedDepth = GsManager.hasPackedDepthStencil();
        // Decided each time a framebuffer is created, so attachColor and dispose(gl) follow the
        // capabilities in force when it was built.
        this.multisampled = (GsManager.hasDepthTexture() && GsManager.getQualityIndex() > 0);
        if (this.mode == 0) {
            if (this.multisampled) {
                this.colorId = this.createColorTexture(gl, isPackedDepth);
            } else {
                this.colorId = this.createDepthRenderbuffer(gl, isPackedDepth);
            }
            // Without packed depth-stencil, the screen target gets a separate stencil buffer
            // stored in depthBufferId.
            if (!isPackedDepth && this.name.equals("screen")) {
                this.depthBufferId = this.createRenderbuffer(gl);
            }
        }
        gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, prevFb);
    }
    
    @Override
    public void render(final AdaGL gl) {
    }
    
    // ---- Draw ----
    
    public void drawRegion(AdaGL gl, int srcX, int srcY, final int texelW, final int texelH) {
        // A zero estimate, from type 2 without depth or after dispose(), means there is nothing to
        // draw.
        if (this.memorySize == 0) {
            return;
        }
        BaseShader shader = ShaderManager.getCurrent();
        if (this.framebufferId == 0) {
            this.createFramebuffer(gl);
        }
        ByteBuffer buf = ImageSpace.vertexBuffer;
        float u0 = 0f;
        float u1 = 1f;
        float v0 = 0f;
        float v1 = 1f;
        // By default the quad spans the whole target: x from 0 to width, and y from 0 down to
        // -height.
        float bw = -this.height;
        float bh = this.width;
        // Only a positive texel width and height select a sub-rectangle, and V is flipped because
        // srcY counts from the top. Example: a 100x50 target with source (10,5) and size 20x10
        // gives u from 0.1 to 0.3 and v from 0.7 to 0.9.
        if (texelW > 0 && texelH > 0) {
            float invW = 1f / this.width;
            float invH = 1f / this.height;
            bw = -texelH;
            bh = texelW;
            float uSpan = texelW + srcX;
            float vSpan = this.height - srcY - texelH;
            float vEnd = this.height - srcY;
            u0 = srcX * invW;
            u1 = uSpan * invW;
            v0 = vSpan * invH;
            v1 = vEnd * invH;
        }
        ((Buffer) buf).clear();
        // Writes four x, y, u, v vertices in the order top-left, bottom-left, bottom-right,
        // top-right; the top edge samples v1.
        buf.putFloat(0.0f);
        buf.putFloat(0.0f);
        buf.putFloat(u0);
        buf.putFloat(v1);
        buf.putFloat(0.0f);
        buf.putFloat(bw);
        buf.putFloat(u0);
        buf.putFloat(v0);
        buf.putFloat(bh);
        buf.putFloat(bw);
        buf.putFloat(u1);
        buf.putFloat(v0);
        buf.putFloat(bh);
        buf.putFloat(0.0f);
        buf.putFloat(u1);
        buf.putFloat(v1);
        ((Buffer) buf).flip();
        RenderItem item = RenderItem.obtain();
        // Prefers the color texture; a type 2 target falls back to its depth attachment.
        if (this.resolvedId != 0) {
            item.textureIds[0] = this.resolvedId;
        } else {
            item.textureIds[0] = this.colorId;
        }
        item.baseVertex = 6;
        item.indexBuffer = ImageSpace.vertexBuffer;
        item.indexOffset = 0;
        item.indexCount = 4;
        ImageSpace.scratchSizes[0] = this.width;
        ImageSpace.scratchSizes[1] = this.height;
        item.morphWeights = ImageSpace.scratchSizes;
        shader.drawStandard(gl, item);
    }
    
    // ---- Renderable2 ----
    
    @Override
    public boolean isClamped() {
        return false;
    }
    
    @Override
    public int getTextureId(final AdaGL gl) {
        // Creates the framebuffer on demand; the result stays 0 for type 2 because no color
        // texture exists.
        if (this.framebufferId == 0) {
            this.createFramebuffer(gl);
        }
        return this.resolvedId;
    }
    
    // ---- FBO scoped rendering ----
    
    public void beginCapture(AdaGL gl) {
        // With shader index 0 the screen space draws straight to the current framebuffer; every
        // other case draws into this target's own framebuffer.
        boolean capturing = ShaderManager.getCurrentIndex() > 0 || !this.name.equals("screen");
        if (this.framebufferId == 0 && capturing) {
            // After a capturing endCapture, a released framebuffer is not rebuilt here: the
            // message is printed and id 0 is bound below.
            if (this.invalid) {
                System.out.println("Invalid image space " + this.name);
            } else {
                this.createFramebuffer(gl);
            }
        }
        // The matrices are copied so endCapture can restore them after drawing changes them.
        this.savedProjection.fromMatrix(gl.getProjectionMatrix());
        this.savedView.fromMatrix(gl.getViewMatrix());
        if (capturing) {
            // Keeps the previous binding for endCapture, and reattaches the depth texture in case
            // resolve detached it.
            this.savedFramebuffer = gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, this.framebufferId);
            this.attachColor(gl);
        }
        gl.pushViewPort(0, 0, this.width, this.height);
    }
    
    public String getName() {
        return this.name;
    }
    
    public void endCapture(AdaGL gl) {
        // The test is recomputed rather than stored, so the shader index must match the one at
        // beginCapture or the bind and restore will not pair up.
        boolean capturing = ShaderManager.getCurrentIndex() > 0 || !this.name.equals("screen");
        if (capturing) {
            gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, this.savedFramebuffer);
            this.invalid = true;
        }
        // Undoes beginCapture's viewport push and matrix changes.
        gl.popViewPort();
        gl.setProjectionMatrix(this.savedProjection);
        gl.setViewMatrix(this.savedView);
    }
    
    // ---- Lifecycle ----
    
    @Override
    public void dispose() {
        // Only clears the memory estimate; dispose(gl) frees the GL objects.
        if (this.memorySize == 0) {
            return;
        }
        this.memorySize = 0;
    }
    
    @Override
    public void dispose(AdaGL gl) {
        // Nothing to free when no framebuffer was built.
        if (this.framebufferId == 0) {
            return;
        }
        ImageSpace.scratchIds[0] = this.framebufferId;
        gl.deleteFramebuffers(1, ImageSpace.scratchIds, 0);
        // Without multisampling, colorId is a renderbuffer and is deleted with the stencil buffer;
        // with it, colorId is a texture and is deleted with the color texture. Ids still at 0 are
        // ignored by the GL delete calls.
        if (!this.multisampled) {
            ImageSpace.scratchIds[0] = this.depthBufferId;
            ImageSpace.scratchIds[1] = this.colorId;
            gl.deleteRenderbuffers(2, ImageSpace.scratchIds, 0);
            ImageSpace.scratchIds[0] = this.resolvedId;
            gl.deleteTextures(1, ImageSpace.scratchIds, 0);
        } else {
            ImageSpace.scratchIds[0] = this.resolvedId;
            ImageSpace.scratchIds[1] = this.colorId;
            gl.deleteTextures(2, ImageSpace.scratchIds, 0);
            ImageSpace.scratchIds[0] = this.depthBufferId;
            gl.deleteRenderbuffers(1, ImageSpace.scratchIds, 0);
        }
        // Zeroing the ids makes the next use build the framebuffer again.
        this.framebufferId = 0;
        this.depthBufferId = 0;
        this.colorId = 0;
        this.resolvedId = 0;
    }
    
    public int getType() {
        return this.type;
    }
    
    public void attachColor(AdaGL gl) {
        // Only a multisampled target has a depth texture to reattach, and only after resolve has
        // detached it.
        if (!this.multisampled || this.colorId == 0 || this.attached) {
            return;
        }
        int prevFb = gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, this.framebufferId);
        final int attach = GsManager.hasPackedDepthStencil() ? AdaGL.AGL_DEPTH_STENCIL_ATTACHMENT : AdaGL.AGL_DEPTH_ATTACHMENT;
        gl.framebufferTexture2D(AdaGL.AGL_FRAMEBUFFER, attach, AdaGL.AGL_TEXTURE_2D, this.colorId, 0);
        gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, prevFb);
        this.attached = true;
    }
    
    @Override
    public boolean equals(final Object o) {
        // Matches both another space and a bare name string, so a name can serve as a cache probe;
        // hashCode uses the same name.
        if (o instanceof String) {
            final String key = (String)o;
            return this.name.equals(key);
        }
        if (o instanceof ImageSpace) {
            final String key2 = ((ImageSpace)o).name;
            return this.name.equals(key2);
        }
        return false;
    }
    
    public float getScaleX() {
        return this.scaleX;
    }
    
    public void detachColor(AdaGL gl) {
        // Reverse of attachColor: clears the depth attachment so the texture can be sampled.
        if (!this.multisampled || this.colorId == 0 || !this.attached) {
            return;
        }
        int prevFb = gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, this.framebufferId);
        final int attach = GsManager.hasPackedDepthStencil() ? AdaGL.AGL_DEPTH_STENCIL_ATTACHMENT : AdaGL.AGL_DEPTH_ATTACHMENT;
        gl.framebufferTexture2D(AdaGL.AGL_FRAMEBUFFER, attach, AdaGL.AGL_TEXTURE_2D, 0, 0);
        gl.bindFramebuffer(AdaGL.AGL_FRAMEBUFFER, prevFb);
        this.attached = false;
    }
    
    public float getScaleY() {
        return this.scaleY;
    }
    
    /**
     * Ensures the framebuffer exists, then detaches the depth texture and returns its id; returns
     * 0 when depth is a renderbuffer. The next beginCapture reattaches the texture.
     */
    public int resolve(AdaGL gl) {
        if (this.framebufferId == 0) {
            this.createFramebuffer(gl);
        }
        if (this.multisampled) {
            this.detachColor(gl);
            return this.colorId;
        }
        return 0;
    }
    
    @Override
    public int getMemory() {
        return this.memorySize;
    }
    
    public int getWidth() {
        return this.width;
    }
    
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }
    
    public int getHeight() {
        return this.height;
    }
    
    @Override
    public boolean isDiscardable() {
        // True once a frame passes without lookup being called for this space.
        return this.lastFrameTick < GsManager.getFrameTick();
    }
    
    public boolean isScaled() {
        // Only scale mode 2 can leave scaleX and scaleY below 1.
        return this.scaleMode == 2;
    }
    
    @Override
    public String toString() {
        return "ImageSpace " + this.name;
    }
}
