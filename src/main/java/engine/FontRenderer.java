/*
 * Keeps up to two font instances in a static table, each wrapping a TrueType adapter that measures
 * text and builds vertex data for strings and numbers. configure must run before createFont,
 * because the constructor passes baseSize and scale to the adapter and measurements divide by
 * baseSize. loadFontData loads a sprite whose frame rectangles supply per-index widths for the
 * outlined draw path. draw asks the adapter for draw data, and drawGlyphs then either issues a
 * debug indexed draw or fills a RenderItem with colors for the current shader's drawFont.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaTTF;

import common.Color2;
import common.RenderItem;
import common.Toolkit;
import shader.BaseShader;

public final class FontRenderer {
    private static String fontName;
    private static ImageSprite fontData;
    /**
     * Slot 0 and slot 1; createFont with mode 0 fills both slots with the same instance.
     */
    private static FontRenderer[] fonts = new FontRenderer[2];
    private static int baseSize;
    private static float shadowOffset;
    private static float scale;
    /**
     * First rectangle value of each fontData frame, filled once and kept even when fontData is
     * reloaded or cleared.
     */
    private static float[] glyphWidths;
    private AdaTTF ttf;
    private float charSpacing;
    private float altSpacing;

    /**
     * Lowers the "VideoMemory" script setting by an estimate in KB, e.g. sw=512, th=512, margin=0
     * gives 262144/1024 = 256.
     */
    private FontRenderer(int mode, int sw, int th, int margin, float base, float spread) {
        ScriptSettings.setNum("VideoMemory",
                ScriptSettings.getNum("VideoMemory") - (sw * th + margin * 768) / 1024);
        ttf = new AdaTTF(mode, baseSize, sw, th, margin, base, spread, scale);
        charSpacing = base;
        altSpacing = spread;
    }

    /**
     * For a negative value, measuring starts at the sign and counts one extra char, so -42
     * measures indices 1 to 3.
     */
    private float measureNumber(int index, int value) {
        char[] digits = Toolkit.parseNumber(value);
        // Element 0 of the digit buffer holds the digit count, element 1 the sign and the digits
        // start at index 2.
        return value < 0 ? measureChars(index, digits, 1, digits[0] + 1) : measureChars(index, digits, 2, digits[0]);
    }

    // A leading '@' or '#' is a marker and is not measured; '@' also selects the alternate spacing.
    private float measureString(int index, String text) {
        // Scales adapter widths from baseSize to the requested size, e.g. size 32 with baseSize 16
        // doubles the total.
        float widthFactor = (float) index / baseSize;
        boolean plusPrefix = text.charAt(0) == '@';
        boolean slashPrefix = text.charAt(0) == '#';
        // Spacing is added after every measured character, including the last one.
        float spacing = plusPrefix ? altSpacing : charSpacing;
        int firstIndex = plusPrefix || slashPrefix ? 1 : 0;
        float total = 0.0F;

        for (int i = firstIndex; i < text.length(); i++) {
            total += ttf.charWidth(text.charAt(i)) + spacing;
        }

        return total * widthFactor;
    }

    /**
     * Always uses charSpacing; the alternate spacing applies only to '@'-prefixed strings.
     */
    private float measureChars(int index, char[] buffer, int offset, int length) {
        float widthFactor = (float) index / baseSize;
        float total = 0.0F;

        for (int i = offset; i < offset + length; i++) {
            total += ttf.charWidth(buffer[i]) + charSpacing;
        }

        return total * widthFactor;
    }

    /**
     * Requires a current shader, whose state is reset first; attribute 0 reads four floats per
     * vertex, and the array is unbound so later buffer binds don't alter it.
     */
    private int createVertexArray(AdaGL gl, int positionBuffer) {
        ShaderManager.getCurrent().resetState();
        int[] handle = new int[1];
        gl.genVertexArrays(1, handle, 0);
        gl.bindVertexArray(handle[0]);
        gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, positionBuffer);
        gl.enableVertexAttribArray(0);
        gl.vertexAttribPointer(0, 4, AdaGL.AGL_FLOAT, false, 0, 0);
        gl.bindVertexArray(0);
        return handle[0];
    }

    public static FontRenderer getFont(int index) {
        return fonts[index];
    }

    /**
     * Reloads the sprite on every call, while widths are computed only on the first call.
     */
    public static void loadFontData() {
        fontData = ImageSprite.loadImage(fontName);
        if (glyphWidths == null) {
            float[] rect = new float[6];
            glyphWidths = new float[fontData.getFrameCount()];

            for (int i = 0; i < glyphWidths.length; i++) {
                fontData.getFrameRect(i, rect);
                glyphWidths[i] = rect[0];
            }
        }
    }

    /**
     * A mode outside 0..1 throws ArrayIndexOutOfBoundsException; mode 1 replaces only slot 1.
     */
    public static void createFont(int mode, int sw, int th, int margin, float base, float spread) {
        fonts[mode] = new FontRenderer(mode, sw, th, margin, base, spread);
        if (mode == 0) {
            fonts[1] = fonts[0];
        }
    }

    public static void configure(int size, String fontFile, int shadowOffs, float sc) {
        baseSize = size;
        fontName = fontFile;
        shadowOffset = shadowOffs;
        scale = sc;
    }

    /**
     * When slot 1 aliases slot 0, the same adapter is checked twice.
     */
    public static void checkStringMaps(AdaGL gl) {
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i] != null) {
                fonts[i].ttf.checkStrMap(gl);
            }
        }
    }

    /**
     * drawData as used here: [0] texture, [1] position buffer, [2] index count, [3] and [4]
     * alignment inputs, [5] vertex array handle cached on first use.
     */
    private void drawGlyphs(AdaGL gl, int[] drawData, int colorIndex, int outlineIndex, boolean shadow, int textureId,
            int size) {
        // Writing the handle back into drawData lets later draws of the same data reuse it.
        if (AdaGL.UseVertexArray && drawData[5] == 0) {
            drawData[5] = createVertexArray(gl, drawData[1]);
        }

        // drawData[3] is scaled by 0.01 before the offset is computed.
        float xOffset = ImageSprite.horizontalOffset(size, 0.01F * drawData[3]);
        float yOffset = ImageSprite.verticalOffset(size, drawData[4]);
        if (xOffset != 0.0F || yOffset != 0.0F) {
            gl.translate(xOffset, yOffset, 0.0F);
        }

        if (ShaderManager.isReady()) {
            ShaderManager.getCurrent().drawIndexedDebug(gl, drawData[5], drawData[1], drawData[2]);
        } else {
            RenderItem item = RenderItem.obtain();
            BaseShader shader = ShaderManager.getCurrent();
            item.textureIds[3] = drawData[0];
            Color2 fillColor = ScriptSettings.getColor(colorIndex);
            Color2 outlineColor = ScriptSettings.getColor(outlineIndex);
            // Values of 2 and above select the outlined path, which needs the sprite texture and
            // indexes glyphWidths by colorIndex, so colorIndex must be below the frame count.
            if (textureId >= 2) {
                item.textureIds[4] = fontData.getTextureId(gl);
                // Nothing is drawn until the sprite texture has an id.
                if (item.textureIds[4] == 0) {
                    return;
                }

                item.ambientColor[0] = textureId;
                item.ambientColor[1] = outlineColor.red;
                item.ambientColor[2] = outlineColor.green;
                item.ambientColor[3] = outlineColor.blue;
                item.diffuseColor[0] = baseSize;
                // Shadow offset goes to the shader only when shadow is set, otherwise 0.
                item.diffuseColor[1] = shadow ? shadowOffset : 0.0F;
                item.diffuseColor[2] = glyphWidths[colorIndex];
                item.diffuseColor[3] = 0.0F;
            } else {
                // Lower values pass the fill color in ambientColor and the outline color in
                // diffuseColor.
                item.ambientColor[0] = textureId;
                item.ambientColor[1] = fillColor.red;
                item.ambientColor[2] = fillColor.green;
                item.ambientColor[3] = fillColor.blue;
                item.diffuseColor[0] = 0.0F;
                item.diffuseColor[1] = outlineColor.red;
                item.diffuseColor[2] = outlineColor.green;
                item.diffuseColor[3] = outlineColor.blue;
            }

            item.positionBuffer = drawData[1];
            item.vertexArray = drawData[5];
            item.indexCount = drawData[2];
            shader.drawFont(gl, item);
        }
    }

    /**
     * fontData becomes null here, so loadFontData must run again before any outlined draw.
     */
    public static void clearTextures(AdaGL gl) {
        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i] != null) {
                fonts[i].ttf.clearTexture(gl);
            }
        }

        fontData = null;
    }

    /**
     * A null text measures the number; an empty string measures as 0.
     */
    public float measure(String text, int number, int fontSize) {
        if (text != null) {
            if (text.length() > 0) {
                return measureString(fontSize, text);
            }
        } else {
            return measureNumber(fontSize, number);
        }

        return 0.0F;
    }

    /**
     * Null text draws the number; an empty string draws nothing.
     */
    public void draw(AdaGL gl, String text, int number, int colorIndex, int outlineIndex, boolean shadow,
            int textureId, int size) {
        if (text != null) {
            if (text.length() > 0) {
                drawGlyphs(gl, ttf.getDrawData(gl, text), colorIndex, outlineIndex, shadow, textureId, size);
            }
        } else {
            drawGlyphs(gl, ttf.getDrawData(gl, number), colorIndex, outlineIndex, shadow, textureId, size);
        }
    }

    /**
     * Wraps the draw in its own layer scaled by fontSize/baseSize, e.g. 24/16 = 1.5.
     */
    public void drawText(String text, int number, float x, float y, int colorIndex, int fontSize) {
        if (text != null && text.length() < 1) {
            return;
        }

        RenderContext.beginLayer();
        RenderContext.translateLayer(x, y, 0.0F);
        float s = (float) fontSize / baseSize;
        RenderContext.scaleLayer(s, s, 1.0F);
        RenderContext.drawString(this, text, number, colorIndex);
        RenderContext.endLayer();
    }

    /**
     * Unscaled width at baseSize, including the standard spacing.
     */
    public float charWidth(int code) {
        return ttf.charWidth(code) + charSpacing;
    }

    public int getBaseSize() {
        return baseSize;
    }
}
