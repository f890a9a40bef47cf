package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shader.FlowlightShader;
import shader.OutlineShader;

/** Programs come from the shader table; the quality's shader decides which variant bits reach them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class ShadersTest {
    static final String DEPTH_RANGE = Script.name(-1000652972, 2), USE_DEPTH = Script.name(2082924630, 0);

    /** An image drawn with distance fog (variant bit 64) and depth use (bit 2) at the given quality. */
    static Stage fogged(int quality) throws Exception {
        Stage frames = new Stage();
        ImagesTest.hero("hero.ie");
        Script page = new Script();
        Stage.loop(page, Stage.main(page)
                .dec(10).dec(110).call(DEPTH_RANGE, 0).op(9, 0)
                .call(USE_DEPTH, 0).op(9, 0)
                .str("hero.ie").num(0).call(ImagesTest.DRAW_IMAGE, 0).op(9, 0));
        frames.quality = quality;
        return frames.start(1024, page);
    }

    @Test
    public void variantsFollowTheShaderOfTheQuality() throws Exception {
        Stage low = fogged(0);
        String source = low.frame().get(0).source;
        // FlowlightShader keeps bits 128, 16 and 2 only; the table's rows 3 and 1 are loaded, not row 2.
        assertTrue(ShaderManager.getCurrent() instanceof FlowlightShader);
        assertTrue(source.startsWith("#define GS_GRAY \r\n\r\n// quadrangle"));
        assertFalse(source.contains("#define GS_DFOG"));
        try {
            ShaderManager.compileShader(low.gl, "geometry_outline", 0);
            fail();
        } catch (ShaderException e) {
            assertEquals("Don't defined shader geometry_outline", e.getMessage());
        }
        Stage high = fogged(1);
        HostGL.Draw draw = high.frame().get(0);
        assertTrue(ShaderManager.getCurrent() instanceof OutlineShader);
        assertTrue(draw.source.startsWith("#define GS_DFOG \r\n#define GS_GRAY \r\n\r\n// quadrangle"));
        // uni_Mat0[0] maps distance d to (110 - d) / 100, its last value flagging the fog on.
        float[] fog = draw.uniforms.get("uni_Mat0");
        assertArrayEquals(new float[] {1.1f, -0.01f, 0, 1}, Arrays.copyOf(fog, 4), 1e-6f);
        // Row 2 is loaded at this quality; a program's own macros from the table come before the variant's.
        ShaderManager.compileShader(high.gl, "geometry_outline", 128);
        assertTrue(HostGL.sources.values().stream()
                .anyMatch(s -> s.startsWith("#define OUTLINE \r\n#define GS_SKELETON \r\n\r\n// geometry")));
    }
}
