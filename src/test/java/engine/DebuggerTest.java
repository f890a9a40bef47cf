/*
 * Checks that a breakpoint stops a running VM with its call stack and globals readable, and that
 * resume lets the script finish. Main_0 loads through start but runs on a separate thread through
 * ScriptScene.updateAll. Meanwhile the test polls DebugUtil.getPaused, inspects the paused state,
 * resumes, and joins the thread.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import adapter.DebugUtil;
import adapter.DuFi;
import adapter.DuVi;

import common.ScriptScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debugger hooks: a breakpoint stops the VM with its stack and variables readable. */
@RunWith(RobolectricTestRunner.class)
public class DebuggerTest {
    @Test
    public void breakpointStopsTheVmUntilResumed() throws Exception {
        Script page = new Script();
        page.fn("Main_0")
                .set("V").num(5).op(8, -2)
                .op(26, 4) // debug code, skipped while the global Debug is not set
                .set("DBG").num(1).op(8, -2)
                .set("W").num(6).op(8, -2) // pc 9
                .op(10, 0).op(14, 0);
        new Vm().start(page);
        // The breakpoint is set before Debug is turned on and before the frame thread runs the
        // script.
        DebugUtil.setBreakpoint("start.cs", "Main_0", 9, true);
        DebugUtil.Debug = true;
        Thread frame = new Thread(ScriptScene::updateAll);
        frame.start();
        // The loop polls for about 5 seconds at most. If the VM never pauses, getPaused() returns
        // null and the next line fails.
        for (int i = 0; i < 500 && DebugUtil.getPaused() == null; i++) {
            Thread.sleep(10);
        }
        DuFi[] stack = DebugUtil.getPaused().getDUCallStack();
        assertEquals("Main_0", stack[stack.length - 1].func);
        assertEquals(9, stack[stack.length - 1].pc);
        String v = null;
        // Scope -2 lists the globals, where V was stored.
        for (DuVi global : DebugUtil.getPaused().getDUVariable(-2).getChildren()) {
            if (global.getName().equals("V")) {
                v = global.getValue();
            }
        }
        assertEquals("5", v);
        // W is still unset, which shows that the VM stopped before the store at pc 9.
        assertNull(ScriptSettings.getObj("W"));
        DebugUtil.resume();
        frame.join();
        // Debug is static, so it is reset here to keep it from reaching later tests.
        DebugUtil.Debug = false;
        assertEquals(6, ScriptSettings.getNum("W"));
        assertNull(ScriptSettings.getObj("DBG"));
    }
}
