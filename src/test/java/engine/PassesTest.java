package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import drawable.ImageSpace;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Layers, offscreen passes into image spaces, and post effects that blit one space into another. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class PassesTest {
    static final String SPACE = Script.name(578089085, 5), LOAD_PASS = Script.name(2138860629, 1),
            UNLOAD_PASS = Script.name(2036994156, 0), DRAW_PASS = Script.name(1391678658, 1),
            DRAW_SPACE = Script.name(1424853335, 4), BLIT = Script.name(1276060120, 2),
            MATERIAL = Script.name(972112773, 1), NO_MATERIAL = Script.name(972112772, 0);

    @Test
    public void layersPassesAndPostEffects() throws Exception {
        Script page = new Script();
        Script.Fn main = page.fn("Main_0").str("glow").num(64).num(64).num(0).num(1).call(SPACE, 0).op(9, 0);
        int top = main.pc();
        Stage.loop(page, main
                // Layer 1 is recorded first but drawn after layer 0.
                .num(1).call(Stage.SELECT_LAYER, 0).op(9, 0)
                .dec(1).dec(1).dec(1).dec(1).call(ShapesTest.RECT, 0).op(9, 0)
                .num(0).call(Stage.SELECT_LAYER, 0).op(9, 0)
                // A pass into the 64x64 "glow" space, drawn where it is placed in layer 0.
                .set("P").str("glow").call(LOAD_PASS, 0).op(8, -2)
                .dec(8).dec(8).dec(16).dec(16).call(ShapesTest.RECT, 0).op(9, 0)
                .call(UNLOAD_PASS, 0).op(9, 0)
                .get("P").call(DRAW_PASS, 0).op(9, 0)
                // glow blurred down into post4 with the "dualdown" program, then post4 shown.
                .str("dualdown").call(MATERIAL, 0).op(9, 0)
                .str("glow").str("post4").call(BLIT, 0).op(9, 0)
                .call(NO_MATERIAL, 0).op(9, 0)
                .str("post4").dec(0).dec(0).num(0).call(DRAW_SPACE, 0).op(9, 0), top);
        // The effect programs come with quality 1 and up (OutlineShader), where "screen" is a space too.
        Stage frames = new Stage();
        frames.quality = 1;
        List<HostGL.Draw> draws = frames.start(1024, page).frame();
        assertEquals(4, draws.size());
        HostGL.Draw inPass = draws.get(0), blur = draws.get(1), shown = draws.get(2), layer1 = draws.get(3);
        // The pass draws into glow's framebuffer with glow's 64x64 projection.
        assertEquals(6, ScriptSettings.getNum("P"));
        assertNotEquals(0, inPass.framebuffer);
        assertArrayEquals(new float[] {24, 24, 24, 8, 8, 8, 8, 24}, inPass.vertices, 0);
        assertEquals(2 / 64f, inPass.uniforms.get("uni_MatrixProjectionViewModel")[0], 0);
        // The blur ("dualdown": the standard vertex source, blur.fs without BLUR_UP) samples glow (whole,
        // 64x64) into post4, a quarter of the 320x240 screen.
        assertTrue(blur.source.startsWith("\r\n// standard") && blur.source.contains("#ifdef BLUR_UP"));
        assertNotEquals(inPass.framebuffer, blur.framebuffer);
        assertNotEquals(0, blur.framebuffer);
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, -64, 0, 0, 64, -64, 1, 0, 64, 0, 1, 1}, blur.vertices, 0);
        assertEquals(1 / 64f, blur.uniforms.get("uni_Arg1")[0], 0);
        ImageSpace post4 = ImageSpace.lookup("post4");
        assertArrayEquals(new int[] {80, 60}, new int[] {post4.getWidth(), post4.getHeight()});
        assertEquals("standard", shown.program);
        assertNotEquals(blur.framebuffer, shown.framebuffer);
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, -60, 0, 0, 80, -60, 1, 0, 80, 0, 1, 1}, shown.vertices, 0);
        assertEquals("shape", layer1.program);
        assertArrayEquals(new float[] {2, 2, 2, 1, 1, 1, 1, 2}, layer1.vertices, 0);
    }

    /** A refracting mesh (material type 4) samples the screen copy into post2, so the copy draws first. */
    @Test
    public void screenCopyDrawsBeforeTheMeshThatSamplesIt() throws Exception {
        Stage stage = new Stage("mat");
        stage.quality = 1;
        ModelTest.module("glass.me", null, "glass.ee", null, 4);
        ModelTest.mesh("glass.ee", 0);
        stage.start(Stage.page(ModelTest.MODULE, "glass.me", -1, f -> { }, f -> { }));
        List<HostGL.Draw> draws = stage.run();
        assertEquals(List.of("standard", "mat"), draws.stream().map(d -> d.program).collect(Collectors.toList()));
        assertNotEquals(draws.get(1).framebuffer, draws.get(0).framebuffer);
    }
}
