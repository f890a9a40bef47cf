/*
 * Drives scripted pages through ScriptScene.updateAll one frame at a time. It covers page push,
 * pop, replace and collapse, a spawned child VM, suspending for several frames, and a pushed menu
 * that dispatches into the page below and repeats its loop. Each test writes its extra pages with
 * Vm.write before vm.start boots the first page, and the results are read back from ScriptSettings
 * globals.
 */
package engine;

import static org.junit.Assert.assertEquals;

import common.ScriptScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pages and VMs as the scenes run them, one ScriptScene.updateAll per frame. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Engine function names; each is a string whose hashCode is the given value and whose last
     * character is the arity digit.
     */
    static final String PUSH = Script.name(849995957, 1), POP = Script.name(553317626, 0),
            REPLACE = Script.name(-693133939, 1), COLLAPSE = Script.name(-1921341406, 0),
            PAGE_NAME = Script.name(1475640296, 1), SUSPEND = Script.name(1252859529, 0),
            SUSPEND_N = Script.name(1252859530, 1), SPAWN = Script.name(-1161610550, 2),
            PUSH_MENU = Script.name(631155827, 3), DISPATCH = Script.name(-1627343441, 3),
            LOOPS = Script.name(2136331246, 1);
    private final Vm vm = new Vm();

    @Test
    public void pushPausesThePageBelowAndPopResumesIt() throws Exception {
        Script start = new Script();
        // Jump target pc 8 counts the code words before it: set is 2, num 1, op 1, str 1, call 2
        // and op 1.
        start.fn("Main_0")
                .set("G").num(0).op(8, -2)
                .str("p2.cs").call(PUSH, 0).op(9, 0)
                .str("G").num(1).num(1).num(11).op(12, -2) // pc 8: G += 1
                .call(SUSPEND, 0).op(9, 0)
                .jump(16, 8);
        Script p2 = new Script();
        p2.fn("Main_0").set("P").num(1).op(8, -2).call(POP, 0).op(9, 0).op(10, 0).op(14, 0);
        Vm.write("p2.cs", p2);
        vm.start(start);
        ScriptScene.updateAll();
        ScriptScene.updateAll();
        // After two updates p2 has set P and popped, and the resumed start page has added 1 to G
        // once; the third update adds one more.
        assertEquals(1, ScriptSettings.getNum("P"));
        assertEquals(1, ScriptSettings.getNum("G"));
        ScriptScene.updateAll();
        assertEquals(2, ScriptSettings.getNum("G"));
        assertEquals(1, ScriptScene.getStats()[1]);
    }

    @Test
    public void replaceAndCollapse() throws Exception {
        Script start = new Script();
        start.fn("Main_0").str("p2.cs").call(PUSH, 0).op(9, 0).op(10, 0).op(14, 0);
        Script p2 = new Script();
        p2.fn("Main_0").str("p3.cs").call(REPLACE, 0).op(9, 0).op(10, 0).op(14, 0);
        Script p3 = new Script();
        // PAGE_NAME's result is stored into NAME; after REPLACE it reports p3.cs, not p2.cs.
        p3.fn("Main_0").set("NAME").num(0).call(PAGE_NAME, 0).op(8, -2)
                .call(COLLAPSE, 0).op(9, 0).op(10, 0).op(14, 0);
        Vm.write("p2.cs", p2);
        Vm.write("p3.cs", p3);
        vm.start(start);
        for (int i = 0; i < 3; i++) {
            ScriptScene.updateAll();
        }
        assertEquals("p3.cs", ScriptSettings.getStr("NAME"));
        assertEquals(1, ScriptScene.getStats()[1]);
    }

    @Test
    public void childVmAndSuspension() throws Exception {
        Script start = new Script();
        start.fn("Main_0")
                .str("Child").num(42).call(SPAWN, 0).op(9, 0)
                .num(2).call(SUSPEND_N, 0).op(9, 0)
                .set("D").num(1).op(8, -2).op(10, 0).op(14, 0);
        // op(22, 0) takes the spawn argument into var 0, and op(5, 0) pushes it as the value
        // stored into C.
        start.fn("Child_1").op(22, 0).set("C").op(5, 0).op(8, -2).op(10, 0).op(14, 0);
        vm.start(start);
        ScriptScene.updateAll();
        assertEquals(42, ScriptSettings.getNum("C"));
        ScriptScene.updateAll();
        // SUSPEND_N with 2 holds Main_0 through this update; D is set only on the next one.
        assertEquals(0, ScriptSettings.getNum("D"));
        ScriptScene.updateAll();
        assertEquals(1, ScriptSettings.getNum("D"));
    }

    @Test
    public void dispatchToOtherMenusAndLoopCount() throws Exception {
        Script start = new Script();
        // Two boolean arguments follow the menu file: op(1, 0) pushes false and op(1, 1) pushes
        // true, the same way let writes booleans.
        start.fn("Main_0").str("m2.cs").op(1, 0).op(1, 1).call(PUSH_MENU, 0).op(9, 0).op(10, 0).op(14, 0);
        start.fn("Hello_1").op(22, 0).set("H").op(5, 0).op(8, -2).op(10, 0).op(14, 0);
        Script menu = new Script();
        Script.Fn fn = menu.fn("Main_0")
                .let("N", DISPATCH, "Hello_1", 7, false)
                .let("X", LOOPS, 3)
                .set("L").num(0).op(8, -2);
        int loop = fn.pc();
        fn.str("L").num(1).num(1).num(11).op(12, -2) // L += 1 each run
                .call(SUSPEND, 0).op(9, 0)
                .jump(16, loop);
        Vm.write("m2.cs", menu);
        vm.start(start);
        ScriptScene.updateAll();
        ScriptScene.updateAll();
        assertEquals(2, ScriptScene.stackSize());
        assertEquals(1, ScriptSettings.getNum("N"));
        assertEquals(7, ScriptSettings.getNum("H"));
        assertEquals(1, ScriptSettings.getNum("L"));
        // With LOOPS set to 3, this update runs the loop body three times, taking L from 1 to 4.
        ScriptScene.updateAll();
        assertEquals(4, ScriptSettings.getNum("L"));
    }
}
