package engine;

import static org.junit.Assert.assertEquals;

import common.RenderNode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Touches picking shapes recorded while drawing, driving a button, and frustum culling. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class PickTest {
    static final String MODULE = Script.name(1532187900, 2), SHAPE = Script.name(1101712894, 3),
            BUTTON = Script.name(-185436286, 3), PICK = Script.name(672778114, 0),
            LAYER = Script.name(-1927375779, 1), HANDLE = Script.name(-1934672950, 3),
            DRAW_AT = Script.name(1052606394, 4), NO_CULLING = Script.name(-1824645678, 0);

    /** The host's touch, then one update; returns the button state and pick the script stored. */
    static int touch(Stage stage, int type, int x, int y) {
        TouchInput.recordEvent(0, x, y, type);
        stage.update();
        return ScriptSettings.getNum("S");
    }

    /**
     * The model's skeleton gives frame steps 1 and 2 a sphere shape (radius 2, then 3) at the
     * origin; asked for frame 0, before the first step, the shape is the first one. A touch on it
     * picks the shape's data; a button (40 x 20, centred at x 100, top at y 40 of a screen layer)
     * is pressed, dragged inside, dragged off (cancelled), back on, and released.
     */
    @Test
    public void touchesPickShapesAndPressDragAndReleaseAButton() throws Exception {
        Stage stage = new Stage("mat");
        ModelTest.module("hero.me", "hero.ke", "hero.ee", null, 1);
        ModelTest.skeleton("hero.ke", new int[] {33, 1, 0, 0, 0, 2, 0, 0, 65, 1, 0, 0, 0, 3, 0, 0});
        ModelTest.mesh("hero.ee", 0);
        Script page = new Script();
        Script.Fn f = Stage.camera(page.fn("Main_0"), 0, 35);
        f.str("hero.me").num(0).call(MODULE, 3).op(22, 1)
                .op(5, 1).num(0).str("hero").call(SHAPE, 3).op(9, 0)
                .num(40).num(20).num(1).call(BUTTON, 3).op(22, 2);
        int loop = f.pc();
        f.num(1).op(5, 0).call(Stage.BEGIN, 3).op(9, 0)
                .op(5, 1).dec(0).dec(0).dec(0).call(Stage.DRAW, 3).op(9, 0)
                .set("P").call(PICK, 3).op(8, -2)
                .num(1).call(LAYER, 3).op(9, 0)
                .set("S").op(5, 2).dec(100).dec(40).call(HANDLE, 3).op(8, -2)
                .call(Stage.SUSPEND, 3).op(9, 0).jump(16, loop);
        stage.start(page);
        for (int i = 0; i < 5; i++) {
            stage.update();
        }
        assertEquals(1, touch(stage, 1, 100, 50));
        assertEquals("hero", ScriptSettings.getStr("P"));
        assertEquals(2, touch(stage, 2, 116, 50));
        assertEquals(0, touch(stage, 2, 195, 5));
        assertEquals(0, ScriptSettings.getObj("P").type());
        assertEquals(1, touch(stage, 2, 116, 52));
        assertEquals(3, touch(stage, 0, 116, 52));
        assertEquals(0, touch(stage, 0, 116, 52));
    }

    /**
     * A model drawn off screen is culled by its bounding sphere; a slab whose sphere is on screen is
     * culled by its group's box, 50 to the side; unless the script turns culling off.
     */
    @Test
    public void offscreenModelsAreCulledUnlessCullingIsOff() throws Exception {
        for (boolean culling : new boolean[] {true, false}) {
            Stage stage = new Stage("mat");
            ModelTest.module("rock.me", null, "rock.ee", null, 1);
            ModelTest.mesh("rock.ee", 0);
            ModelTest.module("slab.me", null, "slab.ee", null, 1);
            ModelTest.mesh("slab.ee", 50);
            stage.start(Stage.page(MODULE, "rock.me", -1, f -> {
                f.str("slab.me").num(-1).call(MODULE, 3).op(22, 2);
                if (!culling) {
                    f.call(NO_CULLING, 3).op(9, 0);
                }
            }, f -> f.op(5, 1).dec(50).dec(0).dec(0).call(DRAW_AT, 3).op(9, 0)
                    .op(5, 2).dec(0).dec(0).dec(0).call(DRAW_AT, 3).op(9, 0)));
            stage.run();
            stage.update();
            List<RenderNode> nodes = Stage.recorded();
            assertEquals(culling ? 1 : 3, nodes.size());
            if (culling) {
                assertEquals(0, nodes.get(0).transform.m03, 1e-4);
            }
        }
    }

    /** Starts the page, lets it draw five updates, then touches at (x, y); returns the shape picked. */
    static String pickAt(Stage stage, Script page, int x, int y) throws Exception {
        stage.start(page);
        for (int i = 0; i < 5; i++) {
            stage.update();
        }
        touch(stage, 1, x, y);
        return ScriptSettings.getStr("P");
    }

    /**
     * A camera at z 10 looks at a box shape of half size 1 drawn 64 times at the origin and, in
     * front of it, a sphere shape of radius 2 at z 5: a touch on both picks the sphere, the 65th
     * shape of the frame.
     */
    @Test
    public void aTouchPicksTheShapeNearestTheCamera() throws Exception {
        Stage stage = new Stage("mat");
        ModelTest.module("box.me", "box.ke", "hero.ee", null, 1);
        ModelTest.skeleton("box.ke", new int[] {33, 2, 0, 0, 0, 1, 1, 1});
        ModelTest.module("ball.me", "ball.ke", "hero.ee", null, 1);
        ModelTest.skeleton("ball.ke", new int[] {33, 1, 0, 0, 0, 2, 0, 0});
        ModelTest.mesh("hero.ee", 0);
        Script page = new Script();
        Script.Fn f = Stage.camera(page.fn("Main_0"), 0, 35);
        f.str("box.me").num(0).call(MODULE, 3).op(22, 1)
                .op(5, 1).num(0).str("box").call(SHAPE, 3).op(9, 0)
                .str("ball.me").num(0).call(MODULE, 3).op(22, 2)
                .op(5, 2).num(0).str("ball").call(SHAPE, 3).op(9, 0);
        int loop = f.pc();
        f.num(1).op(5, 0).call(Stage.BEGIN, 3).op(9, 0);
        for (int i = 0; i < 64; i++) {
            f.op(5, 1).dec(0).dec(0).dec(0).call(DRAW_AT, 3).op(9, 0);
        }
        f.op(5, 2).dec(0).dec(0).dec(5).call(DRAW_AT, 3).op(9, 0)
                .set("P").call(PICK, 3).op(8, -2)
                .call(Stage.SUSPEND, 3).op(9, 0).jump(16, loop);
        assertEquals("ball", pickAt(stage, page, 100, 50));
    }

    /** A box shape of half size 20 drawn at (100, 50) on a screen layer is picked by a touch there. */
    @Test
    public void aTouchPicksABoxShapeOnAScreenLayer() throws Exception {
        Stage stage = new Stage("mat");
        ModelTest.module("box.me", "box.ke", "hero.ee", null, 1);
        ModelTest.skeleton("box.ke", new int[] {33, 2, 0, 0, 0, 20, 20, 20});
        ModelTest.mesh("hero.ee", 0);
        Script page = new Script();
        Script.Fn f = page.fn("Main_0").str("box.me").num(0).call(MODULE, 2).op(22, 1)
                .op(5, 1).num(0).str("box").call(SHAPE, 2).op(9, 0);
        int loop = f.pc();
        f.num(1).call(LAYER, 2).op(9, 0)
                .op(5, 1).dec(100).dec(50).dec(0).call(DRAW_AT, 2).op(9, 0)
                .set("P").call(PICK, 2).op(8, -2)
                .call(Stage.SUSPEND, 2).op(9, 0).jump(16, loop);
        assertEquals("box", pickAt(stage, page, 100, 50));
    }
}
