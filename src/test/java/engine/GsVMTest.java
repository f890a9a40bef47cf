/*
 * Checks the script VM core: arithmetic and string joining, calls to script functions with
 * arguments, array and map built-ins reached through Script.name, loading and unloading another
 * script file, and the messages for bad code. Most tests boot a Script and read globals back
 * through ScriptSettings; errorPaths instead starts a page and expects ShaderException from the
 * first ScriptScene.updateAll.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsVMTest {
    private final Vm vm = new Vm();

    @Test
    public void editionRunsOperatorsAndCalls() throws Exception {
        Script s = new Script();
        // X = 5 + 3 * 2; S = "v" + 1.5; R = Add_2(3, 4)
        s.fn("Main_0")
                .set("X").num(5).num(3).num(2).op(19, 13).op(19, 11).op(8, -2)
                .set("S").str("v").dec(1.5f).op(19, 11).op(8, -2)
                .set("R").num(3).num(4).call("Add_2", 0).op(8, -2)
                .set("BIG").num(-5).call(BIGGER, 0).op(8, -2)
                .op(10, 0).op(14, 0);
        // Called by name from Main_0. As with every function name here, the number after the
        // underscore is the argument count, 2.
        s.fn("Add_2").op(22, 1).op(22, 0).op(5, 0).op(5, 1).op(19, 11).op(14, 0);
        vm.boot(s);
        assertEquals(11, ScriptSettings.getNum("X"));
        assertEquals("v1.5", ScriptSettings.getStr("S"));
        assertEquals(7, ScriptSettings.getNum("R"));
        assertEquals(-5, ScriptSettings.getNum("BIG"));
    }

    /**
     * The second argument of each Script.name equals the number of argument steps placed before
     * that call. For INSERT it is 3: op(5, 0), num(1) and str("z").
     */
    static final String NEW_ARRAY = Script.name(930210730, 0), APPEND = Script.name(1237835885, 2),
            INSERT = Script.name(606431309, 3), REMOVE = Script.name(-448178345, 2), LENGTH = Script.name(2001045816, 1),
            INDEX = Script.name(1593011047, 2), DEFINE = Script.name(205528677, 1), UNDEFINE = Script.name(2004637079, 1),
            HAS_FUNC = Script.name(1264181185, 1), BIGGER = Script.name(-1579197247, 1),
            COPY = Script.name(-1253090986, 1);

    @Test
    public void arraysAndMaps() throws Exception {
        Script s = new Script();
        // a = ["a","b","c"] with "z" inserted at 1, then "b" removed by value; m = {k: 9}
        s.fn("Main_0")
                .call(NEW_ARRAY, 0).op(22, 0)
                .op(5, 0).str("a").call(APPEND, 2).op(9, 0)
                .op(5, 0).str("b").call(APPEND, 2).op(9, 0)
                .op(5, 0).str("c").call(APPEND, 2).op(9, 0)
                .op(5, 0).num(1).str("z").call(INSERT, 3).op(9, 0)
                .op(5, 0).str("b").call(REMOVE, 2).op(9, 0)
                .set("A").op(5, 0).op(8, -2)
                .set("N").op(5, 0).call(LENGTH, 1).op(8, -2)
                .set("I").op(5, 0).str("c").call(INDEX, 2).op(8, -2)
                .str("k").num(9).op(28, 1)
                .set("K").str("k").op(2, 1).op(6, 1).op(8, -2)
                .op(10, 0).op(14, 0);
        vm.boot(s);
        // Traced: a, b, c; inserting z at 1 gives a, z, b, c; removing "b" by value gives a, z, c.
        // So N is 3 and the index of c is 2.
        assertEquals("[a,z,c]", ScriptSettings.getObj("A").toString());
        assertEquals(3, ScriptSettings.getNum("N"));
        assertEquals(2, ScriptSettings.getNum("I"));
        assertEquals(9, ScriptSettings.getNum("K"));
    }

    @Test
    public void mapsWithAnArrayKeyAreCopied() throws Exception {
        Script s = new Script();
        // m = {[]: 9}; C = copy(m)
        s.fn("Main_0")
                .call(NEW_ARRAY, 0).op(22, 0).op(10, 0).op(22, 1)
                .op(5, 0).num(9).op(28, 1)
                .set("C").op(5, 1).call(COPY, 2).op(8, -2)
                .op(10, 0).op(14, 0);
        vm.boot(s);
        // The array key prints as [] inside the copied map.
        assertEquals("{[]:9}", ScriptSettings.getObj("C").toString());
    }

    @Test
    public void defineAndUndefineScript() throws Exception {
        Script lib = new Script();
        // Written to lib.cs with Vm.write, so DEFINE can load it. L becoming 1 shows Lib_0 really
        // ran.
        lib.fn("Lib_0").set("L").num(1).op(8, -2).op(10, 0).op(14, 0);
        Vm.write("lib.cs", lib);
        Script s = new Script();
        // HAS_FUNC is true while lib.cs is defined and false after UNDEFINE.
        s.fn("Main_0")
                .str("lib.cs").call(DEFINE, 1).op(9, 0)
                .call("Lib_0", 0).op(9, 0)
                .set("H1").str("Lib_0").call(HAS_FUNC, 1).op(8, -2)
                .str("lib.cs").call(UNDEFINE, 1).op(9, 0)
                .set("H2").str("Lib_0").call(HAS_FUNC, 1).op(8, -2)
                .op(10, 0).op(14, 0);
        vm.boot(s);
        assertEquals(1, ScriptSettings.getNum("L"));
        assertTrue(ScriptSettings.getBol("H1"));
        assertFalse(ScriptSettings.getBol("H2"));
    }

    @Test
    public void errorPaths() throws Exception {
        // Messages are compared exactly, including the colon in "Invalid function :Nothing_0".
        expectError(new Script().fn("Main_0").op(0, 0), "Invalid command 0");
        expectError(new Script().fn("Main_0").str("none.cs").call(DEFINE, 1), "Don't load script none.cs");
        expectError(new Script().fn("Main_0").call("Nothing_0", 0), "Invalid function :Nothing_0");
    }

    /** Runs main as the first page's Main_0; the scene's update must fail with message. */
    private void expectError(Script.Fn main, String message) throws Exception {
        Script page = new Script();
        Script.Fn fn = page.fn("Main_0");
        // Copies main's code and strings into a fresh page. main has no closing ops, so the
        // failure comes first.
        fn.code.addAll(main.code);
        fn.strs.addAll(main.strs);
        try {
            vm.start(page);
            common.ScriptScene.updateAll();
            // fail throws AssertionError, not ShaderException, so it escapes the catch and fails
            // the test if no error came.
            fail(message);
        } catch (ShaderException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
