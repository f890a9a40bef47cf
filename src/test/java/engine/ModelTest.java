package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.RenderNode;
import common.ScriptObj;

import drawable.ModuleDrawable;

import java.io.DataOutputStream;
import java.nio.FloatBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A skinned model (.me module, .ke skeleton, .ee mesh) drawn by a script through ModuleDrawable. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class ModelTest {
    static final String MODULE = Script.name(1532187900, 2), REPLACE = Script.name(-73287852, 4), CHILDREN = Script.name(-1700757820, 2);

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

    /** One triangle over bones 0 and 1, material key 0, bounds group 0 (a unit box). */
    static void mesh(String name) throws Exception {
        Stage.put(name, out -> {
            out.writeShort(1);
            Stage.floats(out, 0, 0, 0, 1);
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1);
            out.writeInt(0);
            out.writeShort(2);
            out.write(new byte[] {0, 1});
            out.writeInt(8);
            Stage.shorts(out, 1, 0, 0, 0, 1, 1, 1, 0);
            for (int n : new int[] {3, 3, 1, 0, 0, 3, 3, 1}) {
                out.writeInt(n);
            }
            Stage.floats(out, 0, 1, 0, 1, 0, 1);
            Stage.shorts(out, 0, 0, 0, 1, 0, 0, 0, 1, 0);
            Stage.floats(out, 0, 1, 0, 1);
            Stage.shorts(out, 0, 0, 1, 0, 0, 1);
            out.write(new byte[] {0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0});
            out.write(new byte[] {0, 100, 0, 0, 0, 100, 0, 0, 0, 100, 0, 0});
            Stage.shorts(out, 0, 1, 2);
        });
    }

    /**
     * Range 0 loops over frames 0..2; bone 0 moves x from 0 (key time 0) to 4 (key time 2), bone 1
     * sits one unit above it. Time scale 2, so frame 100 samples time 2.
     */
    static void skeleton(String name, int... boneChannel) throws Exception {
        Stage.put(name, out -> {
            out.writeBoolean(false);
            out.writeShort(1);
            Stage.shorts(out, 0, 0, 0, boneChannel.length);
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
                out.writeShort(0);
                Stage.floats(out, 0, 1, 0, 1, 0, 1);
                out.writeShort(0);
            }
            out.writeFloat(2);
        });
    }

    static void module(String name, String skeleton, String mesh, String event) throws Exception {
        Stage.put(name, out -> {
            out.writeShort(1);
            material(out, 1, "mat");
            out.writeBoolean(true);
            out.writeUTF(skeleton);
            out.writeBoolean(true);
            out.writeUTF(mesh);
            out.writeBoolean(event != null);
            if (event != null) {
                out.writeUTF(event);
            }
        });
    }

    @Test
    public void skinnedModelPosesBonesAndDrawsWithItsMaterial() throws Exception {
        Stage stage = new Stage("mat", "glow");
        module("hero.me", "hero.ke", "hero.ee", null);
        skeleton("hero.ke");
        mesh("hero.ee");
        stage.start(Stage.page(MODULE, "hero.me", 0, f -> { }));
        List<HostGL.Draw> draws = stage.run();
        assertEquals(1, draws.size());
        assertEquals("mat", draws.get(0).program);
        assertEquals(4, draws.get(0).mode);
        assertEquals(3, draws.get(0).count);

        // The next frame records one mesh command whose bone palette holds the pose of the frame
        // drawn: frames alternate between key times 0 and 2, where bone 0 (and bone 1 with it) is at
        // x 0 and 4.
        stage.update();
        ModuleDrawable drawable = (ModuleDrawable) ScriptSettings.getObj("M").getObj();
        List<RenderNode> nodes = Stage.recorded();
        assertEquals(1, nodes.size());
        RenderNode node = nodes.get(0);
        assertEquals(40, node.type);
        FloatBuffer palette = RenderContext.getVertexFloats(0);
        assertEquals(1, palette.get(node.param3), 0);
        assertEquals(2, palette.get(node.param3 + 3), 0);
        float x = (drawable.frame / 100 - 1) % 2 * 4;
        assertEquals(x, palette.get(node.param3 + 4 + 3), 1e-4);
        assertEquals(x, palette.get(node.param3 + 16 + 3), 1e-4);
    }
}
