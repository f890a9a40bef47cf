package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.MatrixEntry;
import common.RenderNode;

import drawable.ModuleDrawable;

import java.io.DataOutputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A skinned model (.me module, .ke skeleton, .ee mesh) drawn by a script through ModuleDrawable. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class ModelTest {
    static final String MODULE = Script.name(1532187900, 2), BLEND = Script.name(-317972871, 5),
            REPLACE = Script.name(-73287852, 4), CHILDREN = Script.name(-1700757820, 2),
            SEEK = Script.name(1647024290, 2);

    static void material(DataOutputStream out, int type, String name) throws Exception {
        out.writeInt(type);
        out.writeBoolean(true);
        out.writeUTF(name);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        for (int i = 0; i < 5; i++) {
            out.writeBoolean(false);
        }
        Stage.floats(out, 1, 1, 1, 1);
        out.writeInt(0);
        Stage.floats(out, 0, 0);
    }

    /**
     * One triangle, (0, 0, 0) on bone 0, (1, 0, 0) on bone 1 and (1, 1, 0) half on each, its
     * normals along x; material key 0, bounds group 0 (a box at x boxX, and the
     * bounding sphere of radius 1, or 200 when the box is moved); with a LOD table, two groups of
     * that triangle under keys 2 and 5.
     */
    static void mesh(String name, int boxX, int... lod) throws Exception {
        Stage.put(name, out -> {
            out.writeShort(1);
            Stage.floats(out, 0, 0, 0, boxX == 0 ? 1 : 200);
            int[] keys = lod.length > 0 ? new int[] {2, 5} : new int[] {0};
            out.writeInt(keys.length);
            for (int key : keys) {
                out.writeInt(key);
                out.writeInt(0);
                out.writeInt(1);
                out.writeInt(0);
                out.writeShort(2);
                out.write(new byte[] {0, 1});
            }
            out.writeInt(8 | (lod.length > 0 ? 0x01000000 : 0));
            Stage.shorts(out, 1, 0, boxX, 0, 1, 1, 1, 0);
            if (lod.length > 0) {
                out.writeInt(lod.length);
                Stage.shorts(out, lod);
            }
            for (int n : new int[] {3, 3, 1, 3, 0, 3, 3, 1}) {
                out.writeInt(n);
            }
            Stage.floats(out, 0, 1, 0, 1, 0, 1);
            Stage.shorts(out, 0, 0, 0, 1, 0, 0, 1, 1, 0);
            Stage.floats(out, 0, 1, 0, 1);
            Stage.shorts(out, 0, 0, 1, 0, 0, 1);
            out.write(new byte[] {127, 0, 0, 127, 0, 0, 127, 0, 0});
            out.write(new byte[] {0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0});
            // Pairs of a slot of the vertex's bone indices and that bone's weight in percent.
            out.write(new byte[] {0, 100, 0, 0, 0, 100, 0, 0, 0, 50, 1, 50});
            Stage.shorts(out, 0, 1, 2);
        });
    }

    /**
     * Range 0 loops over frames 0..2; bone 0 moves x from 0 (key time 0) to 4 (key time 2), bone 1
     * sits one unit above it, turned 90 degrees about z by its rotation channel's one key at time 0.
     * Time scale 2, so frame 100 samples time 2.
     * Events are the range's event channel (shapes), the bone channel pairs bones with attachments.
     */
    static void skeleton(String name, int[] events, int... boneChannel) throws Exception {
        Stage.put(name, out -> {
            out.writeBoolean(false);
            out.writeShort(1);
            Stage.shorts(out, 0, 0, events.length);
            Stage.shorts(out, events);
            out.writeShort(boneChannel.length);
            Stage.shorts(out, boneChannel);
            Stage.shorts(out, 0, 2);
            out.writeBoolean(true);
            out.writeShort(2);
            for (int bone = 0; bone < 2; bone++) {
                out.writeShort(bone - 1);
                Stage.floats(out, 0, bone, 0, 0, 0, 0, 1, 1, 1);
                Stage.floats(out, 0, 1, 0, 1, 0, 1);
                out.writeShort(bone == 0 ? 2 : 0);
                if (bone == 0) {
                    Stage.shorts(out, 0, 0, 0, 0, 1, 4, 0, 0);
                }
                out.writeShort(bone);
                if (bone == 1) {
                    Stage.shorts(out, 0, 0, 0, 23170, 23170);
                }
                Stage.floats(out, 0, 1, 0, 1, 0, 1);
                out.writeShort(0);
            }
            out.writeFloat(2);
        });
    }

    static void module(String name, String skeleton, String mesh, String event, int type) throws Exception {
        Stage.put(name, out -> {
            out.writeShort(1);
            material(out, type, "mat");
            out.writeBoolean(skeleton != null);
            if (skeleton != null) {
                out.writeUTF(skeleton);
            }
            out.writeBoolean(true);
            out.writeUTF(mesh);
            out.writeBoolean(event != null);
            if (event != null) {
                out.writeUTF(event);
            }
        });
    }

    /**
     * What geometry.vs makes of vertex v of the mesh's position, normal, bone index and weight
     * streams: each of its four bone indices (n/255) names three vec4 of the palette from base, the
     * rotation's columns with the translation in their w; the weight stream's two pairs give a slot
     * of those indices and that bone's weight. Gives the position, then the normal.
     */
    static float[] skin(FloatBuffer palette, int base, Object mesh, int v) {
        float[][] streams = new float[4][];
        String[] names = {"positionBuffer", "normalBuffer", "boneIndexBuffer", "boneWeightBuffer"};
        for (int i = 0; i < 4; i++) {
            streams[i] = HostGL.bufferData.get(ReflectionHelpers.<Integer>getField(mesh, names[i]));
        }
        float[] p = Arrays.copyOfRange(streams[0], v * 3, v * 3 + 3), n = Arrays.copyOfRange(streams[1], v * 3, v * 3 + 3);
        float[] indices = streams[2], weights = streams[3], out = new float[6];
        for (int k = 0; k < 4; k++) {
            float w = (Math.abs(weights[v * 4] - k) < 0.5f ? weights[v * 4 + 1] : 0)
                    + (Math.abs(weights[v * 4 + 2] - k) < 0.5f ? weights[v * 4 + 3] : 0);
            int b = base + (int) (indices[v * 4 + k] * 255 + 0.5f) * 12;
            for (int c = 0; c < 3; c++) {
                for (int r = 0; r < 3; r++) {
                    out[r] += w * palette.get(b + c * 4 + r) * p[c];
                    out[3 + r] += w * palette.get(b + c * 4 + r) * n[c];
                }
                out[c] += w * palette.get(b + c * 4 + 3);
            }
        }
        return out;
    }

    @Test
    public void skinnedModelPosesBonesAndDrawsWithItsMaterial() throws Exception {
        Stage stage = new Stage("mat", "glow");
        module("hero.me", "hero.ke", "hero.ee", null, 1);
        skeleton("hero.ke", new int[0]);
        mesh("hero.ee", 0);
        stage.start(Stage.page(MODULE, "hero.me", 0, f -> { }, f -> { }));
        List<HostGL.Draw> draws = stage.run();
        assertEquals(1, draws.size());
        assertEquals("mat", draws.get(0).program);
        assertEquals(4, draws.get(0).mode);
        assertEquals(3, draws.get(0).count);

        // Each next frame records one mesh command whose bone palette holds the pose of the frame
        // drawn: frames alternate between key times 0 and 2, where bone 0 (and bone 1 with it) is at
        // x 0 and 4, and bone 1 keeps its one rotation key.
        ModuleDrawable drawable = (ModuleDrawable) ScriptSettings.getObj("M").getObj();
        Object mesh = VideoMemoryManager.getCached("hero.ee");
        float x = 0;
        for (int frame = 0; frame < 2; frame++) {
            stage.update();
            List<RenderNode> nodes = Stage.recorded();
            assertEquals(1, nodes.size());
            RenderNode node = nodes.get(0);
            assertEquals(40, node.type);
            FloatBuffer palette = RenderContext.getVertexFloats(0);
            assertEquals(1, palette.get(node.param3), 0);
            assertEquals(2, palette.get(node.param3 + 3), 0);
            x = (drawable.frame / 100 - 1) % 2 * 4;
            assertEquals(x, palette.get(node.param3 + 4 + 3), 1e-4);
            // Bone 1, turned about z at (x, 1, 0), takes (1, 0, 0) to (x + 1, 2, 0), its normal to y;
            // bone 0 takes (1, 1, 0) to (x + 1, 1, 0) and bone 1 to (x, 2, 0): half of each.
            assertArrayEquals(new float[] {x, 0, 0, 1, 0, 0}, skin(palette, node.param3 + 4, mesh, 0), 1e-4f);
            assertArrayEquals(new float[] {x + 1, 2, 0, 0, 1, 0}, skin(palette, node.param3 + 4, mesh, 1), 1e-4f);
            assertArrayEquals(new float[] {x + 0.5f, 1.5f, 0, 0.5f, 0.5f, 0}, skin(palette, node.param3 + 4, mesh, 2),
                    1e-4f);
        }
        // The pose of that frame was kept in the matrix cache.
        float[] cached = new float[24];
        assertTrue(MatrixEntry.readMatrix("hero.ke", 0, (drawable.frame / 100 - 1) % 2, cached));
        assertEquals(x, cached[3], 1e-4);
    }

    /**
     * Every frame the script blends from frame 1 (bone 0 at x 4) at weight 0.5, so the pose stays
     * halfway at x 2; a replacement gives material "mat" the program "glow"; and gear.ce, bound to
     * bone 1 by the skeleton's bone channel, draws its image where that bone is.
     */
    @Test
    public void blendReplacementAndBoneAttachment() throws Exception {
        Stage stage = new Stage("mat", "glow");
        module("hero.me", "hero.ke", "hero.ee", "gear.ce", 1);
        skeleton("hero.ke", new int[0], 1, 0);
        mesh("hero.ee", 0);
        Stage.image("dot.ie", 2, 2);
        float[] none = {};
        new Ce(new String[0], new String[0], new String[0], new String[] {"dot.ie"})
                .seq(1, false, 0, new int[0], none, none,
                        Ce.ch(Ce.key(0, 4, 0, 0, 0, 0, 1, 0, 1, -1, -1), none, none, none, none))
                .write("gear.ce");
        // M's children: a replacement for hero.me, its material array naming "glow", for "mat".
        Script page = Stage.page(MODULE, "hero.me", 0, f -> f.op(5, 1)
                .str("hero.me").op(10, 0).op(23, 2).str("glow").op(23, 2).op(5, 2).str("mat").op(10, 0)
                .call(REPLACE, 3).call(CHILDREN, 3).op(9, 0),
                f -> f.op(5, 1).num(0).num(1).num(0).dec(0.5f).call(BLEND, 3).op(9, 0));
        stage.start(page);
        List<HostGL.Draw> draws = stage.run();
        List<String> programs = new ArrayList<>();
        draws.forEach(d -> programs.add(d.program));
        assertEquals(List.of("glow", "quadrangle"), programs.stream().sorted().collect(Collectors.toList()));

        stage.update();
        RenderNode mesh = null, gear = null;
        for (RenderNode node : Stage.recorded()) {
            if (node.type == 40) {
                mesh = node;
            } else {
                gear = node;
            }
        }
        assertEquals(2, RenderContext.getVertexFloats(0).get(mesh.param3 + 4 + 3), 1e-4);
        assertEquals(2, gear.transform.m03, 1e-4);
        assertEquals(1, gear.transform.m13, 1e-4);
    }

    /**
     * A module without a skeleton draws with no pose; its LOD mesh then takes the level of the
     * table's first pair (key 5: the second group).
     */
    @Test
    public void lodMeshWithoutSkeletonDrawsTheFirstLevel() throws Exception {
        Stage stage = new Stage("mat");
        module("rock.me", null, "rock.ee", null, 1);
        mesh("rock.ee", 0, 0, 5, 10, 2);
        stage.start(Stage.page(MODULE, "rock.me", -1, f -> { }, f -> { }));
        assertEquals(1, stage.run().size());
        stage.update();
        List<RenderNode> nodes = Stage.recorded();
        assertEquals(1, nodes.size());
        assertEquals(1, nodes.get(0).value);
    }

    /** AT = seek(M, 3): the frame is set in hundredths and read back in frames. */
    @Test
    public void seekSetsTheFrameAndReportsIt() throws Exception {
        Stage stage = new Stage("mat");
        module("rock.me", null, "rock.ee", null, 1);
        mesh("rock.ee", 0);
        stage.start(Stage.page(MODULE, "rock.me", -1, f -> f.set("AT").op(5, 1).num(3).call(SEEK, 2).op(8, -2),
                f -> { }));
        stage.run();
        assertEquals(3, ScriptSettings.getNum("AT"));
    }
}
