package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * TTF text through FontRenderer and AdaTTF with the font0 assets (DejaVu Sans Mono: every glyph
 * advances 0.602 em), and rich text areas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class TextTest {
    static final String CREATE_FONT = Script.name(1158881378, 6), DRAW_TEXT = Script.name(-73412602, 4),
            MEASURE = Script.name(500790796, 2), TEXT_AREA = Script.name(-1135134035, 6),
            DRAW_AREA = Script.name(1475611892, 5), HANDLERS = Script.name(-186568267, 3),
            LINES = Script.name(260900758, 1), IMAGE_STYLE = Script.name(-41466732, 3);

    /** Main_0 that creates font 0 (16 px, from config.cs) with a 256x256 atlas, then loops from the returned pc. */
    static Script.Fn withFont(Script page) {
        return page.fn("Main_0").num(0).num(256).num(256).num(64).dec(0).dec(0).call(CREATE_FONT, 0).op(9, 0);
    }

    @Test
    public void fontTextIsMeasuredAndDrawnFromTheGlyphAtlas() throws Exception {
        Script page = new Script();
        Script.Fn main = withFont(page);
        int top = main.pc();
        Stage.loop(page, Stage.layer(main)
                .set("W").str("Hi").num(32).call(MEASURE, 0).op(8, -2)
                .set("WN").num(-42).num(16).call(MEASURE, 0).op(8, -2)
                .str("Hi").dec(100).dec(50).num(0).call(DRAW_TEXT, 0).op(9, 0)
                // Style 2 fills the glyphs from the image font (font.ie, set by config.cs).
                .num(32).num(0).op(1, 0).call(IMAGE_STYLE, 0).op(9, 0)
                .str("Hi").dec(100).dec(80).num(0).call(DRAW_TEXT, 0).op(9, 0), top);
        List<HostGL.Draw> draws = new Stage().start(1024, page).frame();
        // Two glyphs of 0.602 em at 32 px; a number measures its sign and digits.
        assertEquals(2 * 0.602f * 32, ScriptSettings.getObj("W").getDec(), 1e-4f);
        assertEquals(3 * 0.602f * 16, ScriptSettings.getObj("WN").getDec(), 1e-4f);
        assertTrue(HostGL.uploads.stream().anyMatch(u -> u[1] == 256 && u[2] == 256));
        assertEquals(2, draws.size());
        HostGL.Draw text = draws.get(0);
        assertTrue(text.source.startsWith("\r\n// font"));
        assertEquals(4, text.mode);
        assertEquals(12, text.count);
        // Glyph boxes carry 4 px of padding; "i" starts one advance (9.632 at the 16 px base) after "H",
        // in the next 24 px atlas tile.
        assertArrayEquals(new float[] {-4, -4, 0, 0}, new float[] {text.vertices[0], text.vertices[1],
                text.vertices[2], text.vertices[3]}, 1e-4f);
        assertArrayEquals(new float[] {5.632f, -4, 24 / 256f, 0}, new float[] {text.vertices[24], text.vertices[25],
                text.vertices[26], text.vertices[27]}, 1e-4f);
        // White fill (colour 1) without outline; drawn at (100, 50), scaled from 16 to 32 px.
        assertArrayEquals(new float[] {0, 1, 1, 1}, text.uniforms.get("uni_Arg0"), 0);
        assertArrayEquals(new float[] {2, 0, 0, 2, 100, 50}, Stage.model(text), 1e-4f);
        // The same glyphs from the image: mode 2, then the 16 px base size.
        HostGL.Draw filled = draws.get(1);
        assertTrue(filled.source.startsWith("#define IMAGE_FILL \r\n\r\n// font"));
        assertArrayEquals(text.vertices, filled.vertices, 0);
        assertEquals(2, filled.uniforms.get("uni_Arg0")[0], 0);
        assertEquals(16, filled.uniforms.get("uni_Arg1")[0], 0);
        assertTrue(HostGL.uploads.stream().anyMatch(u -> u[1] == 4 && u[2] == 4));
    }

    @Test
    public void textAreaWrapsMarkupAndCallsTheHandlerOfAClickedRun() throws Exception {
        Script page = new Script();
        Script.Fn main = withFont(page)
                .set("AREA").str("Hello world$N$C00$E00Go$E00").num(60).num(20).num(0).num(16).num(1)
                .call(TEXT_AREA, 0).op(8, -2)
                .get("AREA").str("go").str("Click_1").call(HANDLERS, 0).op(9, 0)
                .set("N").get("AREA").call(LINES, 0).op(8, -2);
        int top = main.pc();
        Stage.loop(page, Stage.layer(main)
                .get("AREA").num(0).num(-1).dec(10).dec(10).call(DRAW_AREA, 0).op(9, 0), top);
        page.fn("Click_1").op(22, 0).set("CLICK").num(1).op(2, 1).op(6, 0).op(8, -2).op(10, 0).op(14, 0);
        Stage frames = new Stage().start(1024, page);
        List<HostGL.Draw> draws = frames.frame();
        // 60 px wide: "Hello " fits and "world" wraps; $N breaks; "Go" is a black ($C00), clickable ($E) run,
        // underlined.
        assertEquals(3, ScriptSettings.getNum("N"));
        assertEquals(3, draws.size());
        assertArrayEquals(new int[] {30, 30, 18},
                new int[] {draws.get(0).count, draws.get(1).count, draws.get(2).count});
        for (HostGL.Draw draw : draws) {
            assertEquals("font", draw.program);
        }
        assertArrayEquals(new float[] {0, 1, 1, 1}, draws.get(1).uniforms.get("uni_Arg0"), 0);
        assertArrayEquals(new float[] {0, 0, 0, 0}, draws.get(2).uniforms.get("uni_Arg0"), 0);
        // Lines are 20 apart.
        assertEquals(50, Stage.model(draws.get(2))[5], 1e-4f);
        // A press and a release on the run's box calls the handler with the area's data.
        frames.manager.pointerPressed(0, 20, 55);
        frames.step();
        frames.manager.pointerReleased(0, 20, 55);
        frames.step();
        frames.step();
        assertEquals("go", ScriptSettings.getStr("CLICK"));
    }

    @Test
    public void textAreaTakesAGlyphWiderThanItsColumnALongUnwrappedRunAndATrailingDollar() throws Exception {
        Script page = new Script();
        String run = new String(new char[600]).replace('\0', 'a');
        Script.Fn main = withFont(page)
                // 16 px glyphs advance 9.632, more than the 5 px column: each goes on a line of its own.
                .set("NARROW").str("Go").num(5).num(20).num(0).num(16).num(1).call(TEXT_AREA, 0).op(8, -2)
                .set("N1").get("NARROW").call(LINES, 0).op(8, -2)
                // No wrapping (width 0): one line of 600 glyphs.
                .set("LONG").str(run).num(0).num(20).num(0).num(16).num(1).call(TEXT_AREA, 0).op(8, -2)
                .set("N2").get("LONG").call(LINES, 0).op(8, -2)
                .set("DOLLAR").str("Hi$").num(60).num(20).num(0).num(16).num(1).call(TEXT_AREA, 0).op(8, -2)
                .set("N3").get("DOLLAR").call(LINES, 0).op(8, -2);
        Stage.loop(page, main, main.pc());
        new Stage().start(1024, page).frame();
        assertEquals(2, ScriptSettings.getNum("N1"));
        assertEquals(1, ScriptSettings.getNum("N2"));
        assertEquals(1, ScriptSettings.getNum("N3"));
    }
}
