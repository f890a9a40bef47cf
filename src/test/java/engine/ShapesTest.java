/*
 * Checks shape drawing end to end: a page script calls shape functions every frame, and the
 * RenderNodes recorded on the update side are inspected. The GL draws that HostGL captures on
 * paint are then checked for program, primitive mode, vertex data, colour uniform and model
 * matrix. Circles and arcs are drawn from a unit table, with centre, rotation and radius carried
 * in the matrix; rects, triangles and polygons carry their own coordinates. Stage.model turns the
 * matrix back into 2D screen terms, and colours and transforms are pushed and popped on separate
 * stacks.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import common.RenderNode;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Shapes a script draws: recorded as commands on the update side, drawn by the "shape" program. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class ShapesTest {
    /**
     * Function names whose hashCode is the given value, each ending in its arity digit.
     */
    static final String RECT = Script.name(-1759097887, 4), FRAME = Script.name(-381918848, 4),
            CIRCLE = Script.name(1761278761, 5), ARC = Script.name(1969938922, 5),
            TRIANGLE = Script.name(-299064049, 6), POLYGON = Script.name(-1794594775, 1),
            TINT = Script.name(-371755115, 3), COLOR = Script.name(-371755117, 1),
            ALPHA = Script.name(2065786574, 1), POP_COLOR = Script.name(-371755118, 0),
            PUSH = Script.name(70773923, 0), POP = Script.name(-277064392, 0),
            TRANSLATE = Script.name(582929851, 3), SCALE = Script.name(1910893181, 2),
            ROTATE = Script.name(-40305075, 1), JSON = Script.name(-730189122, 1);

    @Test
    public void recordedRectIsDrawnWithTheSameValues() throws Exception {
        Script page = new Script();
        Stage.loop(page, Stage.main(page).dec(10).dec(20).dec(30).dec(40).call(RECT, 0).op(9, 0));
        List<HostGL.Draw> draws = new Stage().start(1024, page).frame();
        RenderNode node = (RenderNode) RenderContext.getScene().drawList.get(0);
        assertEquals(10, node.type);
        assertArrayEquals(new float[] {10, 20, 30, 40}, new float[] {node.x, node.y, node.width, node.height}, 0);
        assertEquals(1, draws.size());
        assertEquals("shape", draws.get(0).program);
        assertEquals(6, draws.get(0).mode);
        // Mode 6 is GL_TRIANGLE_FAN; the corners run (x+w, y+h) = (40, 60), then (40, 20), (10,
        // 20) and (10, 60).
        assertArrayEquals(new float[] {40, 60, 40, 20, 10, 20, 10, 60}, draws.get(0).vertices, 0);
    }

    @Test
    public void circleArcTriangleAndPolygon() throws Exception {
        Script page = new Script();
        // For the polygon, var 0 is filled with 1 to 6 by op(23, 0) and pushed by op(5, 0) as
        // POLYGON's argument; the call passes frame 1 because this caller uses one var slot.
        Stage.loop(page, Stage.main(page)
                .dec(50).dec(60).num(10).num(0).num(360).call(CIRCLE, 0).op(9, 0)
                .dec(50).dec(60).num(10).num(30).num(90).call(ARC, 0).op(9, 0)
                .dec(0).dec(0).dec(8).dec(0).dec(0).dec(6).call(TRIANGLE, 0).op(9, 0)
                .op(10, 0).op(22, 0).dec(1).op(23, 0).dec(2).op(23, 0).dec(3).op(23, 0)
                .dec(4).op(23, 0).dec(5).op(23, 0).dec(6).op(23, 0)
                .op(5, 0).call(POLYGON, 1).op(9, 0));
        List<HostGL.Draw> draws = new Stage().start(1024, page).frame();
        assertEquals(4, draws.size());
        // The circle is a fan from the centre round the unit table, closed: 360 degrees and back to 0.
        HostGL.Draw circle = draws.get(0);
        assertEquals(6, circle.mode);
        // 362 vertices are the centre plus 361 rim points covering 0 to 360 degrees inclusive, so
        // the last pair, starting at index 722, repeats (1, 0).
        assertEquals(362, circle.count);
        assertArrayEquals(new float[] {0, 0, 1, 0}, Arrays.copyOf(circle.vertices, 4), 0);
        assertArrayEquals(new float[] {1, 0}, Arrays.copyOfRange(circle.vertices, 722, 724), 1e-6f);
        // Centre, rotation and radius are in the matrix: (50, 60), rotated 30 degrees, scaled 10.
        assertArrayEquals(new float[] {8.660254f, 5, -5, 8.660254f, 50, 60}, Stage.model(draws.get(1)), 1e-4f);
        // The outline is a line strip round the rim from 0 degrees, without the centre.
        assertEquals(3, draws.get(1).mode);
        assertEquals(90, draws.get(1).count);
        assertArrayEquals(new float[] {1, 0}, Arrays.copyOf(draws.get(1).vertices, 2), 0);
        // Mode 4 is GL_TRIANGLES; the triangle and the six-value polygon keep their coordinates
        // exactly as given.
        assertEquals(4, draws.get(2).mode);
        assertArrayEquals(new float[] {0, 0, 8, 0, 0, 6}, draws.get(2).vertices, 0);
        assertEquals(4, draws.get(3).mode);
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, draws.get(3).vertices, 0);
        for (HostGL.Draw draw : draws) {
            assertEquals("shape", draw.program);
        }
    }

    @Test
    public void colourStackAndTransforms() throws Exception {
        Script page = new Script();
        // The colour stack gets two entries, the tint (255, 102, 0) and then alpha 0.5; 102 / 255
        // gives the 0.4 green.
        Stage.loop(page, Stage.main(page)
                .num(255).num(102).num(0).call(TINT, 0).op(9, 0)
                .dec(0.5f).call(ALPHA, 0).op(9, 0)
                .call(PUSH, 0).op(9, 0)
                .dec(5).dec(6).dec(0).call(TRANSLATE, 0).op(9, 0)
                .dec(2).dec(3).call(SCALE, 0).op(9, 0)
                .dec(0).dec(0).dec(1).dec(1).call(FRAME, 0).op(9, 0)
                .call(POP, 0).op(9, 0)
                .call(POP_COLOR, 0).op(9, 0)
                .dec(90).call(ROTATE, 0).op(9, 0)
                .dec(0).dec(0).dec(1).dec(1).call(RECT, 0).op(9, 0)
                .call(POP_COLOR, 0).op(9, 0)
                .num(0).call(COLOR, 0).op(9, 0)
                .dec(0).dec(0).dec(1).dec(1).call(RECT, 0).op(9, 0));
        List<HostGL.Draw> draws = new Stage().start(1024, page).frame();
        assertEquals(3, draws.size());
        // Tint and alpha multiply down the stack; a pop goes back one entry.
        assertArrayEquals(new float[] {1, 0.4f, 0, 0.5f}, draws.get(0).uniforms.get("uni_Color"), 1e-6f);
        // The first POP_COLOR removed the alpha entry, leaving the tint at full alpha; the second
        // removed the tint, so COLOR 0 gives opaque black.
        assertArrayEquals(new float[] {1, 0.4f, 0, 1}, draws.get(1).uniforms.get("uni_Color"), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 0, 1}, draws.get(2).uniforms.get("uni_Color"), 0);
        // The outlined rect is a line loop under translate and scale; the layer pop undid both before the rotation.
        assertEquals(2, draws.get(0).mode);
        // Translate 5, 6 and scale 2, 3 under PUSH give m00 2, m11 3 and a translation of (5, 6).
        assertArrayEquals(new float[] {2, 0, 0, 3, 5, 6}, Stage.model(draws.get(0)), 1e-4f);
        // ROTATE 90 alone gives cos 0 and sin 1: m00 0, m10 1, m01 -1, m11 0, with no translation
        // left.
        assertArrayEquals(new float[] {0, 1, -1, 0, 0, 0}, Stage.model(draws.get(1)), 1e-4f);
    }

    @Test
    public void polygonOfMoreThanHalfTheFrameBuffer() throws Exception {
        // 96001 values take 384 KB of the frame's 512 KB buffer.
        String zeros = "0,".repeat(32000);
        Script page = new Script();
        Stage.loop(page, Stage.main(page)
                .str("[").str(zeros).op(19, 11).str(zeros).op(19, 11).str(zeros).op(19, 11).str("0]").op(19, 11)
                .call(JSON, 0).call(POLYGON, 0).op(9, 0));
        List<HostGL.Draw> draws = new Stage().start(1024, page).frame();
        // The odd last value is left out: 96000 floats make 48000 two-value points.
        assertEquals(48000, draws.get(0).count);
        assertEquals(96000, draws.get(0).vertices.length);
    }
}
