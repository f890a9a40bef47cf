package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.RenderNode;
import common.Toolkit;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Particle effects and trails (.pe) drawn by a script through ParticleDrawable. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class ParticleTest {
    static final String PARTICLE = Script.name(-950088683, 1), DRAW_AT = Script.name(1052606394, 4);

    /**
     * A definition with the given emitter type (0 cone, 2 trail), shape, radii, life, the two
     * distances (trail: new edges past the second), emission interval and duration, the speed, the
     * alpha, and start and end colours; no curves. Particles are 2 x 1 quads at size 1.5.
     */
    static void effect(int id, int type, float maxRadius, float life, float near, float density,
            float duration, float speed, float alpha, int from, int to) throws Exception {
        Stage.put(Toolkit.transName(id, ".pe"), out -> {
            out.writeInt(1);
            out.writeInt(type);
            out.writeInt(0);
            Stage.floats(out, maxRadius, 0, life, 0);
            out.writeBoolean(false);
            out.writeBoolean(false);
            Stage.floats(out, near, density, 1, duration, 0, 0, 0);
            for (int n : new int[] {0, 0, 0, 0}) {
                out.writeInt(n);
            }
            out.writeUTF("dot.ie");
            for (int n : new int[] {0, 0, 0, 1, 1, 0}) {
                out.writeInt(n);
            }
            Stage.floats(out, 2, 1);
            out.writeShort(0);
            Stage.floats(out, speed, 0, 0, 0);
            out.writeShort(0);
            Stage.floats(out, 0, 0);
            out.writeShort(0);
            Stage.floats(out, 1.5f, 0);
            out.writeShort(0);
            Stage.floats(out, alpha, 0);
            out.writeShort(0);
            for (int n : new int[] {from, to, 0}) {
                out.writeInt(n);
            }
            Stage.floats(out, 0, 0);
            for (int n : new int[] {0, 0, 0}) {
                out.writeInt(n);
            }
        });
    }

    /**
     * 0012.pe: a cone emitter straight up (+y) at speed 5, particles living 3 time units with alpha
     * 0.75, white to black; 0013.pe: a trail of the edge from the origin to (0, 2), a new
     * edge for each move of 1 or more, red to blue. The script draws the cone at the origin and the
     * trail 5 further along x every frame.
     */
    @Test
    public void emitterParticlesRiseAndTrailsFollowTheirPath() throws Exception {
        Stage stage = new Stage();
        Stage.image("dot.ie", 2, 2);
        effect(12, 0, 0, 2, 0, 2, 3, 5, 0.75f, 0xffffff, 0);
        effect(13, 2, 2, 10, 0.1f, 1, 100, 0, 0, 0xff0000, 0x0000ff);
        Script page = new Script();
        Script.Fn f = Stage.camera(page.fn("Main_0"), 0, 35);
        f.str("12.pe").call(PARTICLE, 3).op(22, 1).str("13.pe").call(PARTICLE, 3).op(22, 2)
                .set("X").dec(0).op(8, -2);
        int loop = f.pc();
        f.num(1).op(5, 0).call(Stage.BEGIN, 3).op(9, 0)
                .op(5, 1).dec(0).dec(0).dec(0).call(Stage.DRAW, 3).op(9, 0)
                .str("X").num(1).dec(5).num(11).op(12, -2)
                .op(5, 2).get("X").dec(0).dec(0).call(DRAW_AT, 3).op(9, 0)
                .call(Stage.SUSPEND, 3).op(9, 0).jump(16, loop);
        stage.start(page);
        List<HostGL.Draw> draws = stage.run();
        assertEquals(2, draws.size());
        assertTrue(draws.get(0).program + draws.get(1).program, draws.stream().anyMatch(d -> d.program.startsWith("particle"))
                && draws.stream().anyMatch(d -> d.program.startsWith("trail")));

        stage.update();
        RenderNode cone = null, trail = null;
        for (RenderNode node : Stage.recorded()) {
            if (node.type == 41) {
                cone = node;
            } else if (node.type == 42) {
                trail = node;
            }
        }
        // The cone: one draw of n particles, a 33-float header (frame rect, frames, quad corners,
        // colours in 256ths), then 12 floats each.
        FloatBuffer floats = RenderContext.getVertexFloats(0);
        int at = cone.value;
        assertEquals(1, floats.get(at), 0);
        int n = (int) floats.get(at + 1);
        assertTrue(n > 0);
        assertEquals(255 / 256f, floats.get(at + 26), 0);
        for (int i = 0; i < n; i++) {
            int p = at + 34 + i * 12;
            assertEquals(0, floats.get(p), 1e-5);
            assertTrue(floats.get(p + 1) >= 0 && floats.get(p + 1) <= 5 * 3);
            assertEquals(0.75f, floats.get(p + 6), 1e-6);
        }
        // Particle 0's third vertex as particle.vs computes it (x: the particle's first row after the
        // 8 header rows, y: the corner, zw: its offset; rotation and frame 0): 1.5 times (2, -1) from
        // the particle, at the frame cell's far corner (u1, v1), in the end colour.
        HostGL.Draw particle = draws.get(draws.get(0).program.startsWith("particle") ? 0 : 1);
        float[] a = Arrays.copyOfRange(particle.vertices, 8, 12), vertex = new float[7];
        int row = at + 2 + (8 + (int) a[0]) * 4, corner = at + 2 + (2 + (int) a[1]) * 4;
        for (int c = 0; c < 2; c++) {
            vertex[c] = floats.get(row + c) + a[2 + c] * floats.get(row + 5);
            vertex[2 + c] = floats.get(at + 2 + c) + floats.get(at + 4 + c) * (floats.get(corner + c) < 2 ? 0 : 1);
        }
        for (int c = 0, from = at + 26, to = at + 30; c < 3; c++) {
            vertex[4 + c] = floats.get(from + c) + (floats.get(to + c) - floats.get(from + c)) * floats.get(row + 8);
        }
        assertArrayEquals(new float[] {3, floats.get(row + 1) - 1.5f, 1, 1, 0, 0, 0}, vertex, 1e-5f);
        // The trail: edges newest first, each two vertices of position, v, colour and alpha; the
        // newest edge is where the trail is drawn now, red, the oldest nearly blue.
        ByteBuffer bytes = RenderContext.getByteBuffer(0);
        int edges = bytes.getInt(trail.value) / 2 + 1;
        assertTrue(edges >= 2);
        float x = ScriptSettings.getObj("X").getDec();
        int v = trail.value + 4;
        assertEquals(x, bytes.getFloat(v), 1e-3);
        assertEquals(2, bytes.getFloat(v + 32 + 4), 1e-3);
        float full = 255 / 256f;
        assertEquals(full * 0.99f, bytes.getFloat(v + 16), 1e-5);
        assertEquals(full * 0.01f, bytes.getFloat(v + 24), 1e-5);
        int last = v + (edges - 1) * 64;
        assertEquals(x - 5 * (edges - 1), bytes.getFloat(last), 1e-3);
        assertEquals(full * 1.01f, bytes.getFloat(last + 24), 1e-5);
    }

    /**
     * 0014.pe: a cone of 600 particles that all start within 0.6 time units, each living a whole
     * period, drawn 1 time unit ahead: every particle is live at once, past the 512 of the first
     * buffer, and all are drawn in draws of at most 66.
     */
    @Test
    public void anEmitterDrawsAllOfMoreThan512LiveParticles() throws Exception {
        Stage stage = new Stage();
        Stage.image("dot.ie", 2, 2);
        effect(14, 0, 0, 1000, -1, 0.6f, 1, 0, 1, 0xffffff, 0);
        Script page = new Script();
        Script.Fn f = Stage.camera(page.fn("Main_0"), 0, 35);
        f.str("14.pe").call(PARTICLE, 3).op(22, 1);
        int loop = f.pc();
        f.num(1).op(5, 0).call(Stage.BEGIN, 3).op(9, 0)
                .op(5, 1).dec(0).dec(0).dec(0).call(Stage.DRAW, 3).op(9, 0)
                .call(Stage.SUSPEND, 3).op(9, 0).jump(16, loop);
        stage.start(page);
        stage.run();
        stage.update();
        RenderNode cone = null;
        for (RenderNode node : Stage.recorded()) {
            if (node.type == 41) {
                cone = node;
            }
        }
        FloatBuffer floats = RenderContext.getVertexFloats(0);
        int at = cone.value, total = 0;
        for (int d = 0, p = at + 1; d < floats.get(at); d++) {
            int n = (int) floats.get(p);
            total += n;
            p += 33 + n * 12;
        }
        assertEquals(600, total);
    }
}
