package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import common.RenderNode;
import common.SceneNode;

import drawable.ImageSpace;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A directional light with shadows, light and ambient colours, depth and height fog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class LightTest {
    static final String LIGHT = Script.name(1836977352, 2), LIGHT_COLOR = Script.name(123695623, 4),
            AMBIENT = Script.name(-1840651902, 3), DEPTH_FOG = Script.name(-1000652972, 2),
            HEIGHT_FOG = Script.name(-886136368, 2);

    /**
     * The camera looks from (0, 10, 10) at the origin; the light camera (parallel, fov 0) from
     * (10, 10, 0), with params size 2, 0.5, 0.25 and range 4. Fog from distance 10 to 110, and over
     * the heights at distances 10 to 110 along the view.
     */
    @Test
    public void lightPassShadowMatricesColoursAndFogRows() throws Exception {
        Stage stage = new Stage("mat");
        stage.quality = 1;
        ModelTest.module("hero.me", "hero.ke", "hero.ee", null, 1);
        ModelTest.skeleton("hero.ke", new int[0]);
        ModelTest.mesh("hero.ee", 0);
        stage.start(Stage.page(Script.name(1532187900, 2), "hero.me", 0, f -> { }, f -> {
            f.op(10, 0).op(22, 3);
            for (float v : new float[] {35, 1, 100, 0, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0}) {
                f.dec(v).op(23, 3);
            }
            f.num(1).op(5, 3).call(Stage.BEGIN, 4).op(9, 0).str("post4");
            for (float v : new float[] {0, 1, 100, 10, 10, 0, 0, 0, 0, 0, 2, 0.5f, 0.25f, 4}) {
                f.dec(v).op(23, 2);
            }
            f.op(5, 2).call(LIGHT, 4).op(9, 0).op(10, 0).op(22, 2)
                    .num(255).num(128).num(0).num(500).call(LIGHT_COLOR, 4).op(9, 0)
                    .num(255).num(0).num(51).call(AMBIENT, 4).op(9, 0)
                    .dec(10).dec(110).call(DEPTH_FOG, 4).op(9, 0)
                    .dec(10).dec(110).call(HEIGHT_FOG, 4).op(9, 0);
        }));
        List<HostGL.Draw> draws = stage.run();
        // The shadow pass first draws the mesh with the depth program, then the mesh that samples
        // it is drawn with its material, in the variant with shadow, depth fog and height fog.
        assertEquals(2, draws.size());
        assertEquals("depth", draws.get(0).program);
        assertEquals("mat", draws.get(1).program);
        assertTrue(HostGL.linked.values().stream().map(Object::toString).anyMatch(source -> source.contains("// mat\n")
                && source.contains("GS_SHADOW") && source.contains("GS_DFOG") && source.contains("GS_HFOG")));

        stage.update();
        SceneNode scene = RenderContext.getScene();
        SceneNode light = scene.child;
        assertSame(ImageSpace.lookup("post4"), scene.sourceFrame);
        assertEquals(1, light.maskLevel);
        List<RenderNode> shadowed = Stage.recorded();
        assertEquals(40, light.drawList.size() == 1 ? ((RenderNode) light.drawList.get(0)).type : -1);
        int width = scene.sourceFrame.getWidth(), height = scene.sourceFrame.getHeight();
        float scale = Math.min(width, height) / 1024f;
        assertEquals(4 * scale / width, scene.textureMatrix.m00, 1e-6);
        assertEquals(2 * scale, scene.textureMatrix.m20, 1e-6);
        assertEquals(0.5f, scene.textureMatrix.m30, 1e-6);
        assertEquals(0.25f, scene.textureMatrix.m01, 1e-6);
        // The light looks along -z of its view: the origin, 10 * sqrt(2) away, maps inside the
        // light's parallel volume.
        core.Vector4 origin = new core.Vector4();
        origin.set(0, 0, 0, 1);
        scene.maskMatrix.mul(origin);
        assertEquals(0, origin.x, 1e-4);
        assertEquals(0, origin.y, 1e-4);

        assertEquals(1, scene.lightColor.x, 1e-6);
        assertEquals(128 / 255f, scene.lightColor.y, 1e-6);
        assertEquals(0.5f, scene.lightColor.w, 1e-6);
        assertEquals(0.2f, scene.scratch.m22, 1e-6);
        assertEquals(1.1f, scene.scratch.m00, 1e-6);
        assertEquals(-0.01f, scene.scratch.m10, 1e-6);
        // Along the view (0, -1, -1) / sqrt(2), heights 10 - 10 / sqrt(2) down to 10 - 110 / sqrt(2).
        float near = 10 - 10 / (float) Math.sqrt(2), range = 100 / (float) Math.sqrt(2);
        assertEquals(near / range, scene.scratch.m01, 1e-5);
        assertEquals(-1 / range, scene.scratch.m11, 1e-6);
        assertEquals(1, scene.scratch.m31, 0);
        // The light pass is drawn from the layer, beside the mesh.
        assertEquals(2, shadowed.size());
    }
}
