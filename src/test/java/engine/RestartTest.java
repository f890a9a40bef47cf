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
        Vm.write("config.cs", config);
        Script start = new Script();
        start.fn("Main_0").op(10, 0).op(14, 0);
        Vm.write("start.cs", start);
        Script edition = new Script();
        edition.fn("Main_0")
                .set("MinScreenW").num(960).op(8, -2).set("MinScreenH").num(640).op(8, -2)
                .set("MaxScreenW").num(1280).op(8, -2).set("MaxScreenH").num(640).op(8, -2)
                // from a ratio of 2 on, a margin of 10 pixels on each side
                .let("MaxScreenRatio", GameExtendTest.JSON, "[2.0,10]")
                .op(10, 0).op(14, 0);
        GsManager manager = vm.boot(edition);
        vm.screen = new int[] {2000, 1000};
        manager.updateFrame();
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
