/*
 * Builds and caches vertex buffers for drawing from a sprite sheet: nine-slice panels that stretch
 * to a requested size, and rows of glyphs for numbers and text. drawPanel and drawLabel compute a
 * hash key on the shared keyMaker probe, then find or register an instance in VideoMemoryManager.
 * They stamp its frame tick and pass it to RenderContext, inside an optional transform layer.
 * drawAt and drawLabelAt write the vertices into the static buffer on first use, upload them
 * through buildBuffers into glIds, and draw through the current shader.
 */
package drawable;

import adapter.AdaGL;

import common.MemoryG;
import common.RenderItem;
import common.SpriteState;
import common.Toolkit;

import engine.GsManager;
import engine.ImageSprite;
import engine.RenderContext;
import engine.ShaderManager;
import engine.VideoMemoryManager;

import shader.BaseShader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class NinePatch implements MemoryG {
    /**
     * Shared staging area of 16384 bytes: it fits 170 glyph quads of 96 bytes each, and the panel
     * layout writes 1728 bytes.
     */
    private static ByteBuffer buffer;
    private static int[] vaoIds;
    /**
     * Holds the stretch amounts that drawAt passes to the shader in row 0.
     */
    private static SpriteState uniforms;
    /**
     * Reusable probe whose key fields are overwritten for each cache lookup; it is never
     * registered itself.
     */
    private static NinePatch keyMaker;
    /**
     * Edge-index pairs for the panel triangles. The loop fills 108 entries, 12 per cell for 9
     * cells, with x edges 0 to 3 and y edges 4 to 7.
     */
    private static int[] indexOrder;
    private int memorySize;
    /**
     * After layout: [0] vertex buffer id, [1] vertex count, [2] and [3] laid-out width and height,
     * [4] vertex array id or 0. It is null until the first draw and again after dispose(gl).
     */
    private int[] glIds;
    private int frameTick;
    /**
     * hashKey and hashSalt together identify a cached instance; setHash and withGap compute them.
     */
    private int hashKey;
    private int hashSalt;
    static {
        buffer = Toolkit.getNativeBuffer(16384);
        vaoIds = new int[2];
        uniforms = new SpriteState();
        uniforms.name = "ninepanel";
        keyMaker = new NinePatch();
        indexOrder = new int[216];
        int iz = 0;
        for (int iy = 0; iy < 3; iy++) {
            for (int ix = 0; ix < 3; ix++) {
                // Each cell (ix, iy) emits triangles (ix,iy),(ix,iy+1),(ix+1,iy) and
                // (ix+1,iy),(ix,iy+1),(ix+1,iy+1); y edges are offset by 4 so one array serves
                // both axes.
                indexOrder[iz++] = ix;
                indexOrder[iz++] = iy + 4;
                indexOrder[iz++] = ix;
                indexOrder[iz++] = iy + 5;
                indexOrder[iz++] = ix + 1;
                indexOrder[iz++] = iy + 4;
                indexOrder[iz++] = ix + 1;
                indexOrder[iz++] = iy + 4;
                indexOrder[iz++] = ix;
                indexOrder[iz++] = iy + 5;
                indexOrder[iz++] = ix + 1;
                indexOrder[iz++] = iy + 5;
            }
        }
    }
    private NinePatch() {
    }
    private NinePatch(ImageSprite sprite) {
        // The panel key matches the probe that drawPanel builds from the same resource name.
        this.memorySize = 864;
        keyFromText(sprite.getResourceName(), "nine");
    }
    private NinePatch(ImageSprite sprite, String text, int number, boolean padded) {
        // Example: text "abc" gives (3*2+2)*16 = 128; a number uses its length from
        // Toolkit.intLength instead.
        this.memorySize = (((text != null) ? text.length() : Toolkit.intLength(number)) * 2 + 2) * 16;
        String key = sprite.getResourceName();
        if (text == null) {
            keyFromNumber(key, number, padded);
        } else {
            keyFromText(key, text);
        }
    }
    /**
     * Appends two triangles (six x, y, u, v vertices) for one glyph at pen position penX. rect
     * supplies u0, v0, u1, v1, width and height, and the returned width lets the caller advance
     * the pen.
     */
    private float putQuad(float[] rect, float penX) {
        float su0 = rect[0];
        float sv0 = rect[1];
        float su1 = rect[2];
        float sv1 = rect[3];
        float sw = rect[4];
        float sh = rect[5];
        float penX1 = penX + sw;
        buffer.putFloat(penX);
        buffer.putFloat(0.0f);
        buffer.putFloat(su0);
        buffer.putFloat(sv0);
        buffer.putFloat(penX);
        buffer.putFloat(sh);
        buffer.putFloat(su0);
        buffer.putFloat(sv1);
        buffer.putFloat(penX1);
        buffer.putFloat(sh);
        buffer.putFloat(su1);
        buffer.putFloat(sv1);
        buffer.putFloat(penX1);
        buffer.putFloat(sh);
        buffer.putFloat(su1);
        buffer.putFloat(sv1);
        buffer.putFloat(penX1);
        buffer.putFloat(0.0f);
        buffer.putFloat(su1);
        buffer.putFloat(sv0);
        buffer.putFloat(penX);
        buffer.putFloat(0.0f);
        buffer.putFloat(su0);
        buffer.putFloat(sv0);
        return sw;
    }
    private int createVertexArray(AdaGL gl, int bufferId) {
        // Vertex array whose attribute 0 reads four floats per vertex from the given buffer; it is
        // unbound afterward so later binding changes do not alter it.
        gl.genVertexArrays(1, vaoIds, 0);
        gl.bindVertexArray(vaoIds[0]);
        gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, bufferId);
        gl.enableVertexAttribArray(0);
        gl.vertexAttribPointer(0, 4, AdaGL.AGL_FLOAT, false, 0, 0);
        gl.bindVertexArray(0);
        return vaoIds[0];
    }
    private NinePatch keyFromNumber(String text, int number, boolean charset) {
        // Label code 79 for bold and 7 otherwise keep the two styles of the same number apart.
        setHash(text.hashCode(), number, charset ? 79 : 7);
        return this;
    }
    /**
     * Mixes the glyph gap into both fields, and a gap of 0 leaves them unchanged. Both the probe
     * and the new instance apply it, so their keys still match.
     */
    private NinePatch withGap(int gap) {
        this.hashKey += gap * 31;
        this.hashSalt ^= gap * 131;
        return this;
    }
    private NinePatch keyFromText(String path, String text) {
        setHash(path.hashCode(), text.hashCode(), 97);
        return this;
    }
    /**
     * Example: pathHash 100, codeHash 5 and labelCode 97 give hashSalt 197^5 = 192 and hashKey
     * 202.
     */
    private void setHash(int pathHash, int codeHash, int labelCode) {
        this.hashSalt = (pathHash + labelCode) ^ codeHash;
        this.hashKey = pathHash + codeHash + labelCode;
    }
    /**
     * Uploads the staged buffer, which must already be flipped, and records ids and sizes in
     * glIds; the shader state is reset after these binding changes.
     */
    private void buildBuffers(AdaGL gl, int quadCount, int width, int height) {
        int[] bufferData = new int[5];
        bufferData[0] = Toolkit.buildBuffer(gl, AdaGL.AGL_ARRAY_BUFFER, buffer);
        // Six vertices per quad, so the 9 panel cells give 54.
        bufferData[1] = quadCount * 6;
        bufferData[2] = width;
        bufferData[3] = height;
        if (AdaGL.UseVertexArray) {
            bufferData[4] = createVertexArray(gl, bufferData[0]);
        } else {
            bufferData[4] = 0;
        }
        this.glIds = bufferData;
        ShaderManager.getCurrent().resetState();
    }
    /**
     * Splits the sprite into a 3x3 grid, with its frame rect as the inner UV bounds. In positions,
     * indexes 1 and 3 hold the left and right insets and 5 and 7 the top and bottom insets; 0, 2,
     * 4 and 6 stay zero.
     */
    private void layoutPanel(AdaGL gl, ImageSprite sprite) {
        float[] rect = new float[6];
        sprite.getFrameRect(0, rect);
        float u0 = rect[0];
        float v0 = rect[1];
        float u1 = rect[2];
        float v1 = rect[3];
        float width = sprite.getWidth();
        float height = sprite.getHeight();
        float[] positions = new float[8];
        float[] uvs = new float[8];
        positions[0] = 0.0f;
        positions[1] = u0 * width;
        positions[2] = 0.0f;
        positions[3] = width * (1.0f - u1);
        positions[4] = 0.0f;
        positions[5] = v0 * height;
        positions[6] = 0.0f;
        positions[7] = height * (1.0f - v1);
        uvs[0] = 0.0f;
        uvs[1] = u0;
        uvs[2] = u1;
        uvs[3] = 1.0f;
        uvs[4] = 0.0f;
        uvs[5] = v0;
        uvs[6] = v1;
        uvs[7] = 1.0f;
        ByteBuffer data = buffer;
        int[] order = indexOrder;
        ((Buffer) data).clear();
        for (int i = 0; i < order.length; i += 2) {
            int ix = order[i + 0];
            int iy = order[i + 1];
            int x = ix / 2;
            int y = iy / 6;
            // Packs the x inset plus the y inset times 0.001 into one float, then u and v, then x
            // + y*0.1 marking the right and bottom edges. Example: for a 64x32 sprite with rect
            // 0.25 to 0.75, pair (3,7) gives 16.008, uv (1,1) and flag 1.1, while pair (1,5) gives
            // 16.008, uv (0.25,0.25) and flag 0.
            data.putFloat(((int) positions[ix]) + (((int) positions[iy]) * 0.001f));
            data.putFloat(uvs[ix]);
            data.putFloat(uvs[iy]);
            data.putFloat(x + (y * 0.1f));
        }
        ((Buffer) data).flip();
        // Stores the right and bottom insets as the layout size, which drawAt subtracts from the
        // requested size.
        buildBuffers(gl, 9, (int) positions[3], (int) positions[7]);
    }
    private void layoutNumber(AdaGL gl, ImageSprite sprite, int number, boolean digit, int gap) {
        float[] rect = new float[6];
        char[] digits = Toolkit.parseNumber(number);
        // digits[0] is read as the count, and the digits are read from slot 2 when no sign is
        // drawn.
        int digitCount = digits[0];
        int start = 1;
        if (!digit && number >= 0) {
            start = 2;
        } else {
            // slot 1 receives the sign glyph
            int sign;
            // Frame 11 is used for a negative number and frame 10 otherwise; it is stored as the
            // code plus 48 because the lookup below subtracts 48.
            if (number < 0) {
                sign = 11;
            } else {
                sign = 10;
            }
            digits[1] = (char) (sign + 48);
            digitCount++;
        }
        int height = (int) sprite.getFrameV(0);
        ((Buffer) buffer).clear();
        int width = 0;
        // The pen advances by each glyph width plus gap, truncated to int. Example: two glyphs 10
        // wide with gap 2 give 12 and then 24, so the width includes the trailing gap.
        for (int d = 0; d < digitCount; d++) {
            sprite.getFrameRect(digits[(d + start)] - 48, rect);
            width = (int) (putQuad(rect, width) + width) + gap;
        }
        ((Buffer) buffer).flip();
        buildBuffers(gl, digitCount, width, height);
    }
    private void layoutText(AdaGL gl, ImageSprite sprite, String text, int gap) {
        float[] rect = new float[6];
        int charCount = text.length();
        int height = (int) sprite.getFrameV(0);
        ((Buffer) buffer).clear();
        int width = 0;
        for (int c = 0; c < charCount; c++) {
            // Digits map to frames 0 to 9; codes above 11 drop by 39, so 'c' (51) selects frame
            // 12.
            int code = text.charAt(c) - 48;
            if (code > 11) {
                code -= 39;
            }
            sprite.getFrameRect(code, rect);
            width = (int) (putQuad(rect, width) + width) + gap;
        }
        ((Buffer) buffer).flip();
        buildBuffers(gl, charCount, width, height);
    }
    public static void drawPanel(ImageSprite sprite, float originX, float originY, float offsetX, float offsetY, int align) {
        // Draws only while a render context is active and the sprite is not an outline image; a
        // nonzero origin is applied by translating a temporary layer around the draw.
        if (RenderContext.isActive() && (!sprite.isOutlineImage())) {
            // keyMaker is rekeyed in place to act as the probe, so each lookup must finish before
            // the next key is computed.
            NinePatch obj = (NinePatch) VideoMemoryManager.getCached(keyMaker.keyFromText(sprite.getResourceName(), "nine"));
            if (obj == null) {
                obj = new NinePatch(sprite);
                VideoMemoryManager.register(obj);
            }
            obj.frameTick = GsManager.getFrameTick();
            boolean flag = (originX != 0.0f) || (originY != 0.0f);
            if (flag) {
                RenderContext.beginLayer();
                RenderContext.translateLayer(originX, originY, 0.0f);
            }
            RenderContext.drawSprite(obj, sprite, offsetX, offsetY, align);
            if (flag) {
                RenderContext.endLayer();
            }
        }
    }
    public static void drawLabel(ImageSprite sprite, String text, int number, boolean bold, float originX, int gap, float offsetX, float offsetY, int haxis) {
        // Same lookup flow as drawPanel, with the text, or the number and bold flag, plus the gap
        // in the key. originX acts as a uniform scale, so a layer is opened when it differs from 1
        // or an offset is nonzero.
        if (RenderContext.isActive() && (!sprite.isOutlineImage())) {
            String res = sprite.getResourceName();
            NinePatch obj = (NinePatch) VideoMemoryManager.getCached(((text != null) ? keyMaker.keyFromText(res, text) : keyMaker.keyFromNumber(res, number, bold)).withGap(gap));
            if (obj == null) {
                obj = new NinePatch(sprite, text, number, bold).withGap(gap);
                VideoMemoryManager.register(obj);
            }
            obj.frameTick = GsManager.getFrameTick();
            boolean flag = (offsetX != 0.0f) || (offsetY != 0.0f) || (originX != 1.0d);
            if (flag) {
                RenderContext.beginLayer();
                RenderContext.translateLayer(offsetX, offsetY, 0.0f);
                RenderContext.scaleLayer(originX, originX, 1.0f);
            }
            RenderContext.drawLabel(obj, sprite, text, number, bold, gap, haxis);
            if (flag) {
                RenderContext.endLayer();
            }
        }
    }
    private void drawCached(AdaGL gl, ImageSprite sprite) {
        // A ready shader draws the uploaded vertices directly; otherwise a RenderItem carries the
        // buffer, vertex array, sprite texture and vertex count.
        if (ShaderManager.isReady()) {
            BaseShader shader = ShaderManager.getCurrent();
            shader.drawVertices(gl, glIds[4], glIds[0], glIds[1]);
        } else {
            RenderItem drawable = RenderItem.obtain();
            BaseShader shader = ShaderManager.getCurrent();
            RenderItem dd = drawable;
            dd.positionBuffer = glIds[0];
            dd.vertexArray = glIds[4];
            dd.textureIds[0] = sprite.getTextureId(gl);
            dd.indexCount = glIds[1];
            shader.drawSprite(gl, dd);
        }
    }
    public void drawAt(AdaGL gl, ImageSprite sprite, float width, float height, int axis, boolean down) {
        // Lays out the panel once, aligns it by the requested size, and passes the stretch amounts
        // to the shader.
        if (glIds == null) {
            layoutPanel(gl, sprite);
        }
        float offsetX = ImageSprite.horizontalOffset(axis, width);
        float offsetY = ImageSprite.verticalOffset(axis, height);
        // The vertical offset is negated unless drawing downward.
        if (!down) { offsetY = -offsetY; }
        if ((offsetX != 0.0f) || (offsetY != 0.0f)) { gl.translate(offsetX, offsetY, 0.0f); }
        // Stretch is the requested size minus the stored right and bottom insets; for example,
        // width 100 with a 16 inset gives 84.
        float scaleX = width - glIds[2];
        float scaleY = height - glIds[3];
        uniforms.setRow(0, scaleX, scaleY, 0.0f, 0.0f);
        if (ShaderManager.isReady()) {
            gl.setUniArg(0, uniforms.rows[0]);
            drawCached(gl, sprite);
        } else {
            // The callback is cleared after the draw so later draws do not pick up these uniforms.
            ShaderManager.setCallback(uniforms);
            drawCached(gl, sprite);
            ShaderManager.setCallback(null);
        }
    }
    public void drawLabelAt(AdaGL gl, ImageSprite sprite, String text, int number, boolean bold, int gap, int haxis) {
        // The first call fixes the layout; the cache key covers the text or number and the gap, so
        // a reused instance shows the same content.
        if (glIds == null) {
            if (text == null) {
                layoutNumber(gl, sprite, number, bold, gap);
            } else {
                layoutText(gl, sprite, text, gap);
            }
        }
        // Alignment uses the label's laid-out width and height rather than a requested size.
        float originX = ImageSprite.horizontalOffset(haxis, glIds[2]);
        float originY = ImageSprite.verticalOffset(haxis, glIds[3]);
        if ((originX != 0.0f) || (originY != 0.0f)) { gl.translate(originX, originY, 0.0f); }
        drawCached(gl, sprite);
    }
    @Override
    public void dispose() {
        // Only clears the memory estimate; dispose(gl) frees the GL objects.
        this.memorySize = 0;
    }
    @Override
    public void dispose(AdaGL gl) {
        if (glIds == null) {
            return;
        }
        // Deletes the vertex array at glIds[4], which may be 0, and the buffer at glIds[0]; with
        // glIds null, the next draw lays out again.
        gl.deleteVertexArrays(1, glIds, 4);
        gl.deleteBuffers(1, glIds, 0);
        this.glIds = null;
    }
    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        // Equal only when both key and salt match; hashCode returns hashKey alone, which is
        // consistent with this.
        if (o instanceof NinePatch) {
            NinePatch other = (NinePatch)o;
            if ((hashKey == other.hashKey) && (hashSalt == other.hashSalt)) { flag = true; }
        }
        return flag;
    }
    @Override
    public int getMemory() {
        return this.memorySize;
    }
    @Override
    public int hashCode() {
        return hashKey;
    }
    @Override
    public boolean isDiscardable() {
        // True once a frame passes without the instance being drawn through drawPanel or
        // drawLabel.
        return this.frameTick < GsManager.getFrameTick();
    }
}
