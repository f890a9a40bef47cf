package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Images from .ie files: sprite sequences drawn by "quadrangle", textures cached within the video budget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class ImagesTest {
    static final String IMAGE_FRAME = Script.name(-136516174, 2), DRAW_AT = Script.name(1053982828, 4),
            DRAW_IMAGE = Script.name(1412580017, 2), FONT_FRAME = Script.name(1828991431, 4),
            PANEL = Script.name(376774597, 6),
            LABEL = Script.name(-2018908424, 3), LABEL_AT = Script.name(-2018908422, 5);

    /** A 16x8 image: frames are its two halves; sequence 1 is frame 0, then frame 1 at (10, 0) at half alpha. */
    static void hero(String name) throws Exception {
        Stage.image(name, 16, 8, new float[][] {{0, 0, 0.5f, 1, 8, 8}, {0.5f, 0, 1, 1, 8, 8}},
                new float[][] {{0, 0, 0, 8, 8, 1}, {7, 0, 0, 18, 8, 2}},
                new float[][] {{0, 0, 0, 1, 1, 0, 1}, {0, 0, 0, 1, 1, 0, 1}, {1, 10, 0, 1, 1, 0, 0.5f}});
    }

    @Test
    public void sequenceOfAnImageFrame() throws Exception {
        Stage frames = new Stage();
        hero("hero.ie");
        Script page = new Script();
        Stage.loop(page, Stage.main(page)
                .str("hero.ie").num(0).call(IMAGE_FRAME, 0).op(22, 0)
                .op(5, 0).num(1).dec(20).dec(30).call(DRAW_AT, 1).op(9, 0));
        frames.start(1024, page);
        int uploads = HostGL.uploads.size();
        List<HostGL.Draw> draws = frames.frame();
        assertEquals(2, draws.size());
        assertEquals("quadrangle", draws.get(0).program);
        assertEquals(6, draws.get(0).mode);
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 8, 0, 1, 8, 8, 0.5f, 1, 8, 0, 0.5f, 0}, draws.get(0).vertices, 0);
        assertArrayEquals(new float[] {0, 0, 0.5f, 0, 0, 8, 0.5f, 1, 8, 8, 1, 1, 8, 0, 1, 0}, draws.get(1).vertices, 0);
        // At (20, 30) plus the part's (10, 0) on the 320x240 screen; the part's alpha applies too.
        assertArrayEquals(new float[] {1, 0, 0, 1, 30, 30}, Stage.model(draws.get(1)), 1e-4f);
        assertEquals(0.5f, draws.get(1).uniforms.get("uni_Color")[3], 0);
        // Uploaded once, on the frame that first drew it.
        assertEquals(uploads, HostGL.uploads.size());
        assertTrue(HostGL.uploads.stream().anyMatch(u -> u[1] == 16 && u[2] == 8));
    }

    @Test
    public void leastRecentlyUsedImageMakesRoomWithinTheBudget() throws Exception {
        Stage frames = new Stage();
        hero("a.ie");
        hero("b.ie");
        Script page = new Script();
        Stage.loop(page, Stage.main(page).get("IMG").num(0).call(DRAW_IMAGE, 0).op(9, 0));
        ScriptSettings.setStr("IMG", "a.ie");
        // Past the screen and post2 spaces, 357 KB holds the font image (112 bytes) and one 16x8 image
        // (608 bytes), not two.
        frames.start(357, page);
        int uploads = HostGL.uploads.size(), a = HostGL.uploads.get(uploads - 1)[0];
        ScriptSettings.setStr("IMG", "b.ie");
        List<HostGL.Draw> draws = frames.frame();
        assertNull(VideoMemoryManager.getCached("a.ie"));
        assertTrue(HostGL.deleted.contains(a));
        assertEquals(uploads + 1, HostGL.uploads.size());
        assertEquals(1, draws.size());
    }

    /** digits.ie: 12 glyphs 4x6 in one 48x6 image, 0-9, then + and -. */
    static void digits() throws Exception {
        float[][] glyphs = new float[12][];
        for (int i = 0; i < 12; i++) {
            glyphs[i] = new float[] {i / 12f, 0, (i + 1) / 12f, 1, 4, 6};
        }
        Stage.image("digits.ie", 48, 6, glyphs, new float[][] {{0, 0, 0, 4, 6, 1}},
                new float[][] {{0, 0, 0, 1, 1, 0, 1}});
    }

    @Test
    public void ninePatchPanelAndSpriteFontLabels() throws Exception {
        Stage frames = new Stage();
        // A 16x16 panel whose frame 0 marks 4 px insets, and the digit glyphs.
        Stage.image("panel.ie", 16, 16, new float[][] {{0.25f, 0.25f, 0.75f, 0.75f, 16, 16}},
                new float[][] {{0, 0, 0, 16, 16, 1}}, new float[][] {{0, 0, 0, 1, 1, 0, 1}});
        digits();
        Script page = new Script();
        Stage.loop(page, Stage.main(page)
                .str("panel.ie").num(0).call(IMAGE_FRAME, 1).op(22, 0)
                .op(5, 0).dec(10).dec(10).dec(100).dec(40).num(0).call(PANEL, 1).op(9, 0)
                .str("digits.ie").op(1, 1).dec(1).num(1).call(FONT_FRAME, 1).op(22, 0)
                .op(5, 0).num(-25).dec(100).dec(50).num(0).call(LABEL_AT, 1).op(9, 0)
                .op(5, 0).str("3:").num(0).call(LABEL, 1).op(9, 0));
        List<HostGL.Draw> draws = frames.start(1024, page).frame();
        assertEquals(3, draws.size());
        // Nine cells of two triangles; the middle stretches by the size less the insets, in uniform row 0.
        HostGL.Draw panel = draws.get(0);
        assertEquals("ninepanel", panel.program);
        assertEquals(54, panel.count);
        assertArrayEquals(new float[] {96, 36, 0, 0}, panel.uniforms.get("uni_Arg0"), 0);
        assertArrayEquals(new float[] {0, 0, 0, 0}, Arrays.copyOfRange(panel.vertices, 0, 4), 0);
        // The bottom right corner: x 4 and y 4 packed as 4.004, uv (1, 1), right column and bottom row flagged.
        assertArrayEquals(new float[] {4.004f, 1, 1, 1.1f}, Arrays.copyOfRange(panel.vertices, 212, 216), 1e-6f);
        // -25: the minus glyph (frame 11), then 2 and 5, each 4 wide with a 1 px gap.
        HostGL.Draw number = draws.get(1);
        assertEquals("quadrangle", number.program);
        assertEquals(18, number.count);
        assertArrayEquals(new float[] {0, 0, 11 / 12f, 0, 5, 0, 2 / 12f, 0, 10, 0, 5 / 12f, 0},
                new float[] {number.vertices[0], number.vertices[1], number.vertices[2], number.vertices[3],
                        number.vertices[24], number.vertices[25], number.vertices[26], number.vertices[27],
                        number.vertices[48], number.vertices[49], number.vertices[50], number.vertices[51]}, 1e-6f);
        // "3:" is frames 3 and 10.
        assertEquals(12, draws.get(2).count);
        assertArrayEquals(new float[] {3 / 12f, 10 / 12f},
                new float[] {draws.get(2).vertices[2], draws.get(2).vertices[26]}, 1e-6f);
    }

    @Test
    public void theSameLabelWithAnotherGapIsLaidOutWithThatGap() throws Exception {
        Stage frames = new Stage();
        digits();
        Script page = new Script();
        Stage.loop(page, Stage.main(page)
                .set("GAP1").str("digits.ie").op(1, 1).dec(1).num(1).call(FONT_FRAME, 0).op(8, -2)
                .set("GAP3").str("digits.ie").op(1, 1).dec(1).num(3).call(FONT_FRAME, 0).op(8, -2)
                .get("GAP1").str("3:").num(0).call(LABEL, 0).op(9, 0)
                .get("GAP3").str("3:").num(0).call(LABEL, 0).op(9, 0));
        List<HostGL.Draw> draws = frames.start(1024, page).frame();
        assertEquals(2, draws.size());
        // ":" starts after the 4 px "3" and the gap.
        assertEquals(5, draws.get(0).vertices[24], 0);
        assertEquals(7, draws.get(1).vertices[24], 0);
    }

    @Test
    public void aPartPastTheLastFrameIsAnError() throws Exception {
        Stage frames = new Stage();
        // Two frames; sequence 0 draws frame 2, which the image lacks.
        Stage.image("bad.ie", 16, 8, new float[][] {{0, 0, 0.5f, 1, 8, 8}, {0.5f, 0, 1, 1, 8, 8}},
                new float[][] {{0, 0, 0, 8, 8, 1}}, new float[][] {{2, 0, 0, 1, 1, 0, 1}});
        Script page = new Script();
        Stage.loop(page, Stage.main(page).str("bad.ie").num(0).call(DRAW_IMAGE, 0).op(9, 0));
        try {
            frames.start(1024, page);
            fail();
        } catch (ShaderException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Image index error bad.ie:2"));
        }
    }
}
