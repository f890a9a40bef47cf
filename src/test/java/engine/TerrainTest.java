/*
 * Writes a small navmesh file in memory with Stage.put and runs a page that queries it through the
 * scene calls: height, inside, target, pick, path and move. Results are stored in globals and read
 * back after two stage updates, paths through path() as flat arrays of x, z pairs.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.ScriptObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A navmesh (.ee, version 6) queried by a script: height, inside, picking, paths and moves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class TerrainTest {
    static final String SCENE = Script.name(-996236111, 1), HEIGHT = Script.name(-1571300202, 2),
            INSIDE = Script.name(-463879139, 2), TARGET = Script.name(435400011, 3),
            PICK_AT = Script.name(435400012, 4), PATH_TO = Script.name(1437109, 6),
            MOVE = Script.name(435400013, 5);

    /**
     * An L of three 100-unit squares in the xz plane, two triangles each: [0,100]x[0,100],
     * [100,200]x[0,100] and [100,200]x[100,200]. Corners a (0,0), b (100,0), c (100,100), d (0,100),
     * f (200,0), g (200,100), h (200,200), i (100,200). Heights: one 64-unit cell (column 2, row 1)
     * samples 1..64 in rows of 8, the rest 0.
     */
    static void navmesh(String name) throws Exception {
        // Corner coordinates as (x, z), in the order a, b, c, d, f, g, h, i named above.
        float[][] p = {{0, 0}, {100, 0}, {100, 100}, {0, 100}, {200, 0}, {200, 100}, {200, 200}, {100, 200}};
        int[][] tris = {{0, 1, 2}, {0, 2, 3}, {1, 4, 5}, {1, 5, 2}, {2, 5, 6}, {2, 6, 7}};
        // Per edge, the neighbouring triangle or −1 at the border; triangle 0 (a, b, c) has edge b
        // to c shared with triangle 3 (b, g, c) and edge c to a shared with triangle 1 (a, c, d).
        int[][] near = {{-1, 3, 1}, {0, -1, -1}, {-1, -1, 3}, {2, 4, 0}, {3, -1, 5}, {4, -1, -1}};
        int[][] flags = {{0, 2, 0}, {2, 0, 0}, {0, 0, 0}, {2, 0, 1}, {1, 0, 0}, {2, 0, 0}};
        Stage.put(name, out -> {
            // Version 6, then the triangle count.
            Stage.shorts(out, 6, tris.length);
            for (int t = 0; t < tris.length; t++) {
                float cx = 0, cz = 0;
                for (int e = 0; e < 3; e++) {
                    float[] v = p[tris[t][e]];
                    // Each vertex is written as x, 0, z, 1, followed by its edge's neighbour and
                    // flag.
                    Stage.floats(out, v[0], 0, v[1], 1);
                    out.writeShort(near[t][e]);
                    out.writeByte(flags[t][e]);
                    cx += v[0] / 3;
                    cz += v[1] / 3;
                }
                // The centroid follows the three vertices; for triangle 0 it is (66.67, 0, 33.33).
                Stage.floats(out, cx, 0, cz);
            }
            Stage.shorts(out, 1, -1, 7, 6, 0, 1, 2, 3, 4, 5, 4, -1, -1, -1, -1, 7, 6, 0, 1, 2, 3, 4, 5);
            Stage.floats(out, 0, -1, 0, 200, 1, 200);
            out.writeInt(128);
            for (int i = 0; i < 128; i++) {
                // 128 samples: the first 64 are 0, the next 64 run from 1 to 64, since i − 63
                // gives 1 for i = 64 and 64 for i = 127.
                out.writeShort(i < 64 ? 0 : i - 63);
            }
            out.writeInt(16);
            for (int i = 0; i < 16; i++) {
                // 16 cells with only index 6 set; with four cells per row, that is row 1, column
                // 2.
                out.writeShort(i == 6 ? 1 : 0);
            }
            Stage.shorts(out, 4, 4, 0, 0);
        });
    }

    static float[] path(String name, int slots) {
        ScriptObj values = ScriptSettings.getObj(name);
        // Fails the test at once if the result holds a different number of values, so a path with
        // another point count is reported here.
        assertEquals(slots, values.getAry().size());
        float[] result = new float[slots];
        for (int i = 0; i < slots; i++) {
            result[i] = values.getAVal(i).getDec();
        }
        return result;
    }

    /** A reference to a global; lower-case names start empty, as a restart drops them. */
    static Script.Fn ref(Script.Fn f, String global) {
        return f.str(global).op(2, 1).op(21, -2);
    }

    /** The camera looks down from (160, 300, 430) at (160, 0, 130), inside the third square. */
    @Test
    public void heightInsidePickPathAndMove() throws Exception {
        Stage stage = new Stage();
        navmesh("nav.ee");
        Script page = new Script();
        Script.Fn f = page.fn("Main_0");
        for (float v : new float[] {35, 1, 1000, 160, 300, 430, 160, 0, 130, 0, 0, 0, 0, 0}) {
            f.dec(v).op(23, 0);
        }
        f.str("navtri").call(SCENE, 1).op(9, 0).num(1).op(5, 0).call(Stage.BEGIN, 1).op(9, 0)
                .set("H").dec(150).dec(80).call(HEIGHT, 1).op(8, -2)
                .set("IN").dec(50).dec(50).call(INSIDE, 1).op(8, -2)
                .set("OUT").dec(50).dec(150).call(INSIDE, 1).op(8, -2);
        // Target and pick both resolve screen point (100, 50) to the point the camera aims at,
        // (160, 130).
        ref(f.num(100).num(50), "t").call(TARGET, 1).op(9, 0);
        ref(f.num(100).num(50).dec(0), "q").call(PICK_AT, 1).op(9, 0);
        // A path from (20, 80) to (170, 190); the straight line crosses x = 100 at z ≈ 138.7,
        // outside the L, so the path bends at corner c.
        ref(f.dec(20).dec(80).dec(170).dec(190).op(1, 0), "p").call(PATH_TO, 1).op(9, 0);
        ref(f.dec(50).dec(50).dec(90).dec(30), "m").call(MOVE, 1).op(9, 0);
        ref(f.dec(50).dec(90).dec(0).dec(30), "s").call(MOVE, 1).op(9, 0);
        f.op(10, 0).op(14, 0);
        stage.start(page);
        stage.update();
        stage.update();

        // (150, 80) lies in the cell starting at (128, 64), 22 and 16 units in; in 8-unit steps
        // that is sample column 2 of row 2, index 2 × 8 + 2, whose value is 19.
        assertEquals(19, ScriptSettings.getObj("H").getDec(), 0);
        assertTrue(ScriptSettings.getBol("IN"));
        assertFalse(ScriptSettings.getBol("OUT"));
        // The screen point (100, 50) lands on the camera's look-at point, (160, 130), in the third
        // square.
        float[] target = path("t", 2);
        assertEquals(160, target[0], 0.5);
        assertEquals(130, target[1], 0.5);
        float[] plane = path("q", 2);
        assertEquals(160, plane[0], 0.5);
        assertEquals(130, plane[1], 0.5);
        // Round the inner corner of the L.
        float[] way = path("p", 6);
        assertEquals(20, way[0], 0);
        assertEquals(80, way[1], 0);
        assertEquals(100, way[2], 0);
        assertEquals(100, way[3], 0);
        assertEquals(170, way[4], 0);
        assertEquals(190, way[5], 0);
        // 30 units along +x stays on the mesh; 30 along +z from (50, 90) stops at the border,
        // 2 units inside.
        float[] moved = path("m", 2);
        // With 90 the move went along +x from (50, 50), 30 units to (80, 50).
        assertEquals(80, moved[0], 1e-3);
        assertEquals(50, moved[1], 1e-3);
        float[] slid = path("s", 2);
        // With 0 the move went along +z from (50, 90), stopping at z = 98, 2 units short of the
        // border at 100.
        assertEquals(50, slid[0], 1e-3);
        assertEquals(98, slid[1], 1e-3);
    }
}
