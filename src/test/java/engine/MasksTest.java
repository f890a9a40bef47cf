package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import common.ScriptObj;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Clip rects and stencil masks: recorded as mask commands, drawn as stencil functions around their contents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class MasksTest {
    static final String CLIP = Script.name(-1182290512, 4), UNCLIP = Script.name(123695619, 0),
            VIEWPORT = Script.name(1986406942, 0), STENCIL = Script.name(-2055444833, 0),
            STENCIL_REF = Script.name(1265734566, 0), UNSTENCIL = Script.name(-1538362817, 0);
    static final int ALWAYS = 0x207, EQUAL = 0x202;

    /** The viewport the script stored in VIEW: x, y, width, height. */
    static float[] view() {
        ScriptObj view = ScriptSettings.getObj("VIEW");
        return new float[] {view.getAVal(0).getDec(), view.getAVal(1).getDec(), view.getAVal(2).getDec(),
                view.getAVal(3).getDec()};
    }

    @Test
    public void clipRectsNestAndStencilMasksHoldTheirContents() throws Exception {
        Script page = new Script();
        Stage.loop(page, Stage.main(page)
                .dec(10).dec(10).dec(100).dec(50).call(CLIP, 0).op(9, 0)
                .dec(50).dec(20).dec(100).dec(100).call(CLIP, 0).op(9, 0)
                .set("VIEW").call(VIEWPORT, 0).op(8, -2)
                .dec(0).dec(0).dec(320).dec(240).call(ShapesTest.RECT, 0).op(9, 0)
                .call(UNCLIP, 0).op(9, 0).call(UNCLIP, 0).op(9, 0)
                .call(STENCIL, 0).op(9, 0)
                .dec(50).dec(50).num(20).num(0).num(360).call(ShapesTest.CIRCLE, 0).op(9, 0)
                .call(STENCIL_REF, 0).op(9, 0)
                .dec(0).dec(0).dec(320).dec(240).call(ShapesTest.RECT, 0).op(9, 0)
                .call(UNSTENCIL, 0).op(9, 0));
        List<HostGL.Draw> draws = new Stage().start(1024, page).frame();
        // The inner clip is cut to the outer one.
        assertArrayEquals(new float[] {50, 20, 60, 40}, view(), 0);
        // Stencil bits 5, 2, 1: first level ids from bit 3 under mask 248, the second level from bit 1 inside
        // its parent. Each clip writes its id with its rect, then the contents test equal; popping the inner
        // clip goes back to the outer one. The stencil mask writes id 16 with the circle, then tests it.
        assertArrayEquals(new int[][] {{ALWAYS, 8, 0}, {EQUAL, 8, 248}, {EQUAL, 10, 8}, {EQUAL, 10, 254},
                {EQUAL, 8, 248}, {ALWAYS, 16, 0}, {EQUAL, 16, 248}}, HostGL.stencils.toArray(new int[0][]));
        assertEquals(5, draws.size());
        assertArrayEquals(new float[] {110, 60, 110, 10, 10, 10, 10, 60}, draws.get(0).vertices, 0);
        assertArrayEquals(new float[] {150, 120, 150, 20, 50, 20, 50, 120}, draws.get(1).vertices, 0);
        assertEquals(362, draws.get(3).count);
    }

    @Test
    public void fiveStencilRefsInOneFrameStillDraw() throws Exception {
        Script page = new Script();
        Script.Fn main = Stage.main(page).call(STENCIL, 0).op(9, 0)
                .dec(50).dec(50).num(20).num(0).num(360).call(ShapesTest.CIRCLE, 0).op(9, 0);
        for (int i = 0; i < 5; i++) {
            main.call(STENCIL_REF, 0).op(9, 0);
        }
        Stage.loop(page, main.dec(0).dec(0).dec(320).dec(240).call(ShapesTest.RECT, 0).op(9, 0)
                .call(UNSTENCIL, 0).op(9, 0));
        assertEquals(2, new Stage().start(1024, page).frame().size());
    }

    /** A clip starting left of and above the clip it is nested in is cut to their overlap. */
    @Test
    public void aClipStartingOutsideItsParentIsCutToTheirOverlap() throws Exception {
        Script page = new Script();
        Stage.loop(page, Stage.main(page)
                .dec(10).dec(10).dec(100).dec(50).call(CLIP, 0).op(9, 0)
                .dec(0).dec(0).dec(50).dec(30).call(CLIP, 0).op(9, 0)
                .set("VIEW").call(VIEWPORT, 0).op(8, -2)
                .call(UNCLIP, 0).op(9, 0).call(UNCLIP, 0).op(9, 0));
        new Stage().start(1024, page).frame();
        assertArrayEquals(new float[] {10, 10, 40, 20}, view(), 0);
    }
}
