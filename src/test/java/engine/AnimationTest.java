/*
 * Tests 2D keyframe animations by writing .ae files through the animation and track helpers and
 * then playing one from a page script. animation writes the string table, sub and image indices,
 * and the track count, then lets a Stage.Body write the tracks; each track holds 14-float keys
 * with optional delta, curve, point and step arrays. The page registers a handler and a vector
 * callback. Stage.run and update then draw frames, and the test checks GL draws, recorded
 * RenderNodes and the values the callbacks stored.
 */
package engine;

import static org.junit.Assert.assertEquals;

import common.RenderNode;
import common.ScriptObj;

import drawable.Animation2;
import drawable.ImageFrame;

import java.io.DataOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 2D keyframe animations (.ae) drawn by a script through drawable.Animation2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class AnimationTest {
    static final String ANIMATION = Script.name(-2055969700, 2), HANDLER = Script.name(2049129723, 2),
            VECTOR = Script.name(2049996991, 2);
    static final float[] NONE = {};

    /** A 14-float key: start, type, d1, d2, offset, scale, rotation, opacity, deltas, curve. */
    static float[] key(int type, int d1, int d2, float x, float y, float scale, float opacity, int deltas,
            int curve) {
        // Scale fills two slots and rotation stays 0. Tracks without delta or curve arrays pass -1
        // for those offsets.
        return new float[] {0, type, d1, d2, x, y, scale, scale, 0, opacity, 0, deltas, curve, 0};
    }

    /** A keyframe track of 3 frames; tag is the nine shorts after the three name indices. */
    static void track(DataOutputStream out, boolean curve, boolean substitute, int[] tag, float[] keys,
            float[] deltas, float[] curves, int[] points, int[] steps) throws Exception {
        out.writeBoolean(curve);
        // The flag is true only when step rotations are given.
        out.writeBoolean(steps.length > 0);
        // These are three name indices, and the middle one is -1 when no tag follows.
        Stage.shorts(out, 0, tag == null ? -1 : 0, 0);
        if (tag != null) {
            Stage.shorts(out, tag);
        }
        out.writeShort(3);
        out.writeBoolean(substitute);
        out.writeShort(7);
        // The key count is keys.length / 14, so keys must hold whole keys. Every length is written
        // as a short and must fit in 32767.
        out.writeShort(keys.length / 14);
        Stage.floats(out, keys);
        out.writeShort(deltas.length);
        Stage.floats(out, deltas);
        out.writeShort(curves.length);
        Stage.floats(out, curves);
        out.writeShort(points.length);
        Stage.shorts(out, points);
        out.writeShort(steps.length);
        Stage.shorts(out, steps);
    }

    static void animation(String name, String[] strings, int[] subs, int[] images, int blendMode,
            Stage.Body tracks, int count) throws Exception {
        Stage.put(name, out -> {
            out.writeShort(strings.length);
            for (String s : strings) {
                out.writeUTF(s);
            }
            out.writeShort(subs.length);
            Stage.shorts(out, subs);
            out.writeShort(images.length);
            Stage.shorts(out, images);
            out.writeShort(1);
            // count must equal the number of tracks the Body writes: 6 for ani.ae and 1 for
            // sub.ae.
            Stage.shorts(out, 0, 0, 0, count);
            tracks.write(out);
            out.writeBoolean(true);
            out.writeShort(3);
            out.writeBoolean(false);
            // This last short is what the test calls the size factor, and ani.ae's 10 shows up as
            // the nodes' clipped value.
            out.writeShort(blendMode);
        });
    }

    /**
     * ani.ae (looping over 2 frames, size factor 10): dot.ie at (4, 0) moving 2 a frame at half
     * opacity; sub.ae scaled 2 at (0, 5) (its dot.ie at (1, 0), factor 5); dot.ie at (0, 7); dot.ie
     * at (0, -3) on the curve x = 8t with stepped rotations; a key handed to the handler; a label
     * of text "12" in dot.ie's font handed to the callback the vector names. Y is flipped.
     */
    @Test
    public void keysMoveCurveStepAndCallTheScript() throws Exception {
        Stage stage = new Stage();
        stage.quality = 1;
        Stage.image("dot.ie", 2, 2);
        float[] moving = new float[12];
        moving[0] = 2;
        // String indices are 0 sub.ae, 1 dot.ie and 2 "12", so subs {0} names sub.ae and images
        // {1} names dot.ie.
        animation("ani.ae", new String[] {"sub.ae", "dot.ie", "12"}, new int[] {0}, new int[] {1}, 10, out -> {
            track(out, false, false, null, key(3, 0, 0, 4, 0, 1, 0.5f, 0, -1), moving, NONE, new int[0], new int[0]);
            track(out, false, false, null, key(1, 1, 0, 0, 5, 2, 1, -1, -1), NONE, NONE, new int[0], new int[0]);
            track(out, false, false, null, key(3, 0, 0, 0, 7, 1, 1, -1, -1), NONE, NONE, new int[0], new int[0]);
            // curves {0, 8, ...} give x = 8t. The points 0, 16384 and 32767 put t at 0, about 0.5
            // and 1 on the three frames, and the steps turn it 0, 45 and 90 degrees.
            track(out, true, false, null, key(3, 0, 0, 0, -3, 1, 1, 0, 0), new float[12],
                    new float[] {0, 8, 0, 0, 0, 0, 0}, new int[] {0, 16384, 32767, 32767}, new int[] {0, 45, 90, 90});
            track(out, false, true, null, key(3, 0, 0, 0, -7, 1, 1, -1, -1), NONE, NONE, new int[0], new int[0]);
            track(out, false, false, new int[] {-1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    key(11, 0, 0, 0, 9, 1, 1, -1, -1), NONE, NONE, new int[0], new int[0]);
        }, 6);
        animation("sub.ae", new String[] {"dot.ie"}, new int[0], new int[] {0}, 5, out ->
                track(out, false, false, null, key(3, 0, 0, 1, 0, 1, 1, -1, -1), NONE, NONE, new int[0], new int[0]), 1);
        Script page = Stage.page(ANIMATION, "ani.ae", 0, f -> {
            f.op(5, 1).str("Hit_1").call(HANDLER, 2).op(9, 0);
            f.op(1, 1).op(23, 3).op(10, 0).op(23, 3).num(0).op(23, 3).num(0).op(23, 3).str("Txt_1").op(23, 3)
                    .op(5, 3).op(23, 2).op(5, 1).op(5, 2).call(VECTOR, 4).op(9, 0);
        }, f -> { });
        // Each callback stores what it was handed in a global, so the test can read it after the
        // frames run.
        page.fn("Hit_1").op(22, 0).set("HIT").op(5, 0).op(8, -2).op(10, 0).op(14, 0);
        page.fn("Txt_1").op(22, 0).set("TXT").op(5, 0).op(8, -2).op(10, 0).op(14, 0);
        stage.start(page);
        List<HostGL.Draw> draws = stage.run();
        assertEquals(4, draws.size());
        assertEquals("quadrangle", draws.get(0).program);

        stage.update();
        // This maps the counter to a place in the 2-frame loop. For example, frame 300 gives 3 - 1
        // = 2, and 2 % 2 = 0, while frame 200 gives f = 1.
        int f = (((Animation2) ScriptSettings.getObj("M").getObj()).frame / 100 - 1) % 2;
        List<RenderNode> nodes = Stage.recorded();
        assertEquals(4, nodes.size());
        // at finds a node by its y translation. Because Y is flipped, the sub at y 5 is found at
        // -5 and the curved dot at -3 is found at 3.
        RenderNode moving2 = CompositeTest.at(nodes, 0);
        assertEquals(4 + 2 * f, moving2.transform.m03, 1e-3);
        assertEquals(0.5f, moving2.colors[3], 0);
        assertEquals(10, moving2.clipped, 0);
        RenderNode sub = CompositeTest.at(nodes, -5);
        // sub.ae's dot at x 1 scaled by 2 lands at x 2.
        assertEquals(2, sub.transform.m03, 1e-3);
        // sub.ae's factor 5 at scale 2 gives about 10.
        assertEquals(10, sub.clipped, 1);
        assertEquals(10, CompositeTest.at(nodes, -7).clipped, 0);
        RenderNode curved = CompositeTest.at(nodes, 3);
        // At f = 1, t is 16384 / 32767, about 0.5, so x = 8 * 0.5 = 4, which is 4f.
        assertEquals(4 * f, curved.transform.m03, 1e-3);
        assertEquals(Math.sin(Math.toRadians(45 * f)), Math.abs(curved.transform.m10), 1e-3);

        ScriptObj hit = ScriptSettings.getObj("HIT");
        // The 7 that each track writes after its substitute flag comes back as the handler's first
        // value.
        assertEquals(7, hit.getAVal(0).getNum());
        assertEquals("dot.ie", hit.getAVal(1).getStr());
        ScriptObj text = ScriptSettings.getObj("TXT");
        assertEquals("dot.ie", ((ImageFrame) text.getAVal(1).getObj()).imageName);
        assertEquals("12", text.getAVal(2).getStr());
    }
}
