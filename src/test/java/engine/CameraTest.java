package engine;

import static org.junit.Assert.assertEquals;

import common.SceneNode;
import common.ScriptObj;

import core.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Cameras a script gives its layers: arrays, and cameras animated by a composite. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class CameraTest {
    static final String STORE = Script.name(1928320780, 0), NAMED = Script.name(1002926806, 3),
            NAMED_PARALLEL = Script.name(-597710095, 3), COMPOSITE = Script.name(-1478424481, 2);

    static void assertCamera(ScriptObj camera, float... values) {
        for (int i = 0; i < values.length; i++) {
            assertEquals("value " + i, values[i], camera.getAVal(i).getDec(), 1e-4);
        }
    }

    /**
     * cam.ce sequence 0 has one camera key: fov 40 + 10 a frame, roll 20 a frame, eye (0, 0, 10)
     * moving 2 a frame along x, looking at the origin; clip 1 to 500, params 7 and 8.
     */
    @Test
    public void arrayAndCompositeCamerasSetTheLayerView() throws Exception {
        Stage stage = new Stage();
        float[] key = new float[33];
        key[1] = 10;
        key[3] = 40;
        key[4] = 20;
        key[7] = 0;
        key[8] = -1;
        key[11] = 10;
        key[12] = 2;
        new Ce(new String[0], new String[0], new String[0], new String[0])
                .seq(4, false, 0, new int[0], key, new float[] {1, 500, 7, 8}).write("cam.ce");
        Script page = new Script();
        Script.Fn f = page.fn("Main_0");
        for (float v : new float[] {45, 1, 500, 0, 0, 10, 0, 0, 0, 90, 0, 0, 0, 0}) {
            f.dec(v).op(23, 0);
        }
        f.str("cam.ce").num(0).call(COMPOSITE, 2).op(22, 1);
        int loop = f.pc();
        f.num(2).op(5, 1).call(Stage.BEGIN, 2).op(9, 0)
                .set("K").call(STORE, 2).op(8, -2)
                .set("N").str("cam.ce").num(0).num(150).call(NAMED, 2).op(8, -2)
                .set("P").str("cam.ce").num(0).num(150).call(NAMED_PARALLEL, 2).op(8, -2)
                .num(1).op(5, 0).call(Stage.BEGIN, 2).op(9, 0)
                .set("S").call(STORE, 2).op(8, -2)
                .call(Stage.SUSPEND, 2).op(9, 0).jump(16, loop);
        stage.start(page);
        // A square screen twice the design height: layer cameras are zoomed by 2.
        stage.vm.screen = new int[] {200, 200};
        for (int i = 0; i < 3; i++) {
            stage.update();
        }
        // The array comes back as given; the view turns its up vector by the roll, so world -x is
        // up on screen, and the projection has the field of view zoomed to 90 degrees.
        assertCamera(ScriptSettings.getObj("S"), 45, 1, 500, 0, 0, 10, 0, 0, 0, 90, 0, 0, 0, 0);
        SceneNode layer = RenderContext.getScene();
        Vector3 left = new Vector3(-1, 0, 0);
        layer.view.transform(left);
        assertEquals(1, left.y, 1e-4);
        assertEquals(0, left.x, 1e-4);
        assertEquals(-10, left.z, 1e-4);
        assertEquals(1, layer.projection.m11, 1e-4);
        assertEquals(1, layer.projection.m00, 1e-4);
        assertEquals(-501 / 499f, layer.projection.m22, 1e-4);
        // The composite camera at frame 0 (the layer's), and at frame 1.5 by name.
        assertCamera(ScriptSettings.getObj("K"), 40, 1, 500, 0, 0, 10, 0, 0, 0, 0);
        assertCamera(ScriptSettings.getObj("N"), 55, 1, 500, 3, 0, 10, 0, 0, 0, 30);
        // In parallel form fov and roll go to the params: -fov, roll, then the third and fourth
        // clip values.
        assertCamera(ScriptSettings.getObj("P"), 0, 1, 500, 3, 0, 10, 0, 0, 0, 0, -55, 30, 7, 8);
    }
}
