package engine;

import static org.junit.Assert.assertEquals;

import common.ScriptScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first update: screen layout from the script's bounds, then config.cs and the start page. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    @Test
    public void firstUpdateLaysOutAndStartsTheGame() throws Exception {
        Vm vm = new Vm();
        Script config = new Script();
        config.fn("Main_0").set("CFG").num(1).op(8, -2).op(10, 0).op(14, 0);
        Script start = new Script();
        start.fn("Main_0").op(10, 0).op(14, 0);
        // From a ratio of 2 on, a margin of 10 pixels on each side.
        GsManager manager = vm.firstUpdate(new int[] {960, 640, 1280, 640}, "[2.0,10]", config, start, 2000, 1000);
        assertEquals(1, ScriptSettings.getNum("CFG"));
        assertEquals(1, ScriptScene.stackSize());
        assertEquals(1267, ScriptSettings.getNum("ScreenW"));
        assertEquals(640, ScriptSettings.getNum("ScreenH"));
        assertEquals(10f, GsManager.getOffsetX(), 0f);
        // The editor's layout again, with the ratio margins zeroed, leaves no margin.
        manager.editorDrawFrame(new String[] {"prepare", "false", "2000", "1000"});
        assertEquals(0f, GsManager.getOffsetX(), 0f);
    }
}
