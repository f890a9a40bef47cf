package engine;

import static engine.Ce.ch;
import static engine.Ce.key;
import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import common.RenderNode;

import drawable.Composite;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Composite sequences (.ce) drawn by a script through drawable.Composite. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostGL.class, CompositeTest.Sounds.class})
public class CompositeTest {
    /** The audio track, counting plays. */
    @Implements(AudioTrack.class)
    public static class Sounds extends ShadowAudioTrack {
        static int plays;

        @Implementation
        protected void play() {
            plays++;
        }
    }

    static final String COMPOSITE = Script.name(-1478424481, 2);
    static final float[] NONE = {};

    static RenderNode at(List<RenderNode> nodes, float y) {
        for (RenderNode node : nodes) {
            if (Math.abs(node.transform.m13 - y) < 1e-3) {
                return node;
            }
        }
        throw new AssertionError("nothing drawn at y " + y);
    }

    /**
     * ring.ce sequence 0 (looping over 3 frames, size factor 10, sound 7 at step key 0): dot.ie at
     * (10, 0) moving 5 a frame at half opacity; sub.ce scaled 2 and turned a quarter (radians; its
     * dot.ie at (1, 0), size factor 5); dot.ie at (0, 3) after it; far.ie at (0, -3) on a cubic curve
     * x = 8t, t from the curve points, with euler rotations about z.
     */
    static void write() throws Exception {
        Stage.image("dot.ie", 2, 2);
        Stage.image("far.ie", 2, 2);
        float[] moving = new float[20];
        moving[0] = 5;
        float[] curve = {0, 8, 0, 0, 0, 0, 0, 0, 0, 0};
        new Ce(new String[] {"sub.ce"}, new String[0], new String[0], new String[] {"dot.ie", "far.ie"})
                .seq(4, true, 10, new int[] {0, 7}, NONE, NONE,
                        ch(key(0, 4, 0, 0, 10, 0, 1, 0, 0.5f, 0, -1), moving, NONE, NONE, NONE),
                        ch(key(0, 1, 1, 0, 0, 0, 2, (float) Math.PI / 2, 1, -1, -1), NONE, NONE, NONE, NONE),
                        ch(key(0, 4, 0, 0, 0, 3, 1, 0, 1, -1, -1), NONE, NONE, NONE, NONE),
                        ch(key(0, 4, 1, 0, 0, -3, 1, 0, 1, 0, 0), new float[20], curve,
                                new float[] {0, 16384, 32767, 32767}, new float[] {0, 0, 0, 45, 0, 90, 0, 90}))
                .write("ring.ce");
        new Ce(new String[0], new String[0], new String[0], new String[] {"dot.ie"})
                .seq(1, false, 5, new int[0], NONE, NONE,
                        ch(key(0, 4, 0, 0, 1, 0, 1, 0, 1, -1, -1), NONE, NONE, NONE, NONE))
                .write("sub.ce");
    }

    @Test
    public void channelsMoveTurnFadeAndNestSubComposites() throws Exception {
        Stage stage = new Stage();
        stage.quality = 1;
        write();
        Stage.put("0007.we", out -> {
            out.writeInt(22050);
            out.write(new byte[4414]);
        });
        Sounds.plays = 0;
        stage.start(Stage.page(COMPOSITE, "ring.ce", 0, f -> { }, f -> { }));
        List<HostGL.Draw> draws = stage.run();
        // The event of step 1 (key 0, as OS 1 counts from 0) played sound 7, once.
        assertEquals(1, Sounds.plays);
        assertEquals(4, draws.size());
        assertEquals("quadrangle", draws.get(0).program);

        stage.update();
        int frame = ((Composite) ScriptSettings.getObj("M").getObj()).frame / 100 - 1;
        int f = frame % 3;
        List<RenderNode> nodes = Stage.recorded();
        assertEquals(4, nodes.size());
        RenderNode moving = at(nodes, 0);
        assertEquals(10 + 5 * f, moving.transform.m03, 1e-3);
        assertEquals(0.5f, moving.colors[3], 0);
        assertEquals(10, moving.clipped, 0);
        // The sub-composite's image: (1, 0) scaled 2 and turned 90 degrees; its own factor 5 at
        // scale 2.
        RenderNode sub = at(nodes, 2);
        assertEquals(0, sub.transform.m03, 1e-3);
        assertEquals(10, sub.clipped, 1);
        // After the sub-composite, the size is back to its value before it.
        assertEquals(10, at(nodes, 3).clipped, 0);
        RenderNode curved = at(nodes, -3);
        assertEquals(new float[] {0, 4, 8}[f], curved.transform.m03, 1e-3);
        double turn = Math.toRadians(new float[] {0, 45, 90}[f]);
        assertEquals(Math.sin(turn), curved.transform.m10, 1e-3);
        assertEquals(Math.cos(turn), curved.transform.m00, 1e-3);
    }
}
