package engine;

import static org.junit.Assert.assertEquals;

import common.ScriptScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Touches and keys from the host reach the top page in design units. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    static final String STATE = Script.name(715737934, 0), X = Script.name(-1746358411, 0),
            Y = Script.name(-1746357450, 0), SLOT = Script.name(1070025884, 0);

    @Test
    public void touchesAndKeysReachThePage() throws Exception {
        Vm vm = new Vm();
        Script start = new Script();
        Script.Fn fn = start.fn("Main_0");
        fn.let("S", STATE).let("X", X).let("Y", Y).let("K", SLOT).call(SceneTest.SUSPEND, 0).op(9, 0).jump(16, 0);
        Script config = new Script();
        config.fn("Main_0").op(10, 0).op(14, 0);
        GsManager manager = vm.firstUpdate(new int[] {480, 320, 480, 320}, "[]", config, start, 960, 640);
        ScriptScene.updateAll();
        ScriptScene.updateAll();
        manager.pointerPressed(0, 100f, 50f);
        frame();
        assertEquals(1, ScriptSettings.getNum("S"));
        assertEquals(50, ScriptSettings.getNum("X"));
        assertEquals(25, ScriptSettings.getNum("Y"));
        manager.pointerDragged(0, 130f, 50f);
        frame();
        assertEquals(2, ScriptSettings.getNum("S"));
        manager.pointerReleased(0, 130f, 50f);
        manager.keyPressed(4);
        frame();
        assertEquals(0, ScriptSettings.getNum("S"));
        assertEquals(4, ScriptSettings.getNum("K"));
    }

    /** What an update does for input and scripts. */
    private static void frame() {
        TouchInput.processEvents();
        ScriptScene.updateAll();
    }
}
