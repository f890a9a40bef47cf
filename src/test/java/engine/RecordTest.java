/*
 * One script fills an array, saves it to save.dat through the record calls and reloads it, storing
 * each call's result in a setting that the assertions read. A second script selects the same file
 * and removes it. In both scripts the record is selected before any set, save, load, get, delete
 * or remove on it.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved records through the bridge: select, set, save, load, get, delete, remove. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    static final String SELECT = Script.name(153060575, 1), SET = Script.name(142479327, 2),
            SAVE = Script.name(-863633313, 0), LOAD = Script.name(484543176, 0), GET = Script.name(357096402, 1),
            DEL = Script.name(-1320569657, 1), REMOVE = Script.name(1442756237, 0);

    @Test
    public void saveLoadAndRemove() throws Exception {
        Script s = new Script();
        // Key b is set and deleted before SAVE, so after LOAD only a comes back. GET of a between
        // SAVE and LOAD yields a type-0 value.
        s.fn("Main_0")
                .call(GsVMTest.NEW_ARRAY, 0).op(22, 0)
                .op(5, 0).num(1).call(GsVMTest.APPEND, 0).op(9, 0)
                .op(5, 0).str("x").call(GsVMTest.APPEND, 0).op(9, 0)
                .op(5, 0).dec(2.5f).call(GsVMTest.APPEND, 0).op(9, 0)
                .set("NEW").str("save.dat").call(SELECT, 0).op(8, -2)
                .str("a").op(5, 0).call(SET, 0).op(9, 0)
                .str("b").num(2).call(SET, 0).op(9, 0)
                .str("b").call(DEL, 0).op(9, 0)
                .set("SAVED").call(SAVE, 0).op(8, -2)
                .set("CLEARED").str("a").call(GET, 0).op(8, -2)
                .set("LOADED").call(LOAD, 0).op(8, -2)
                .set("A").str("a").call(GET, 0).op(8, -2)
                .set("B").str("b").call(GET, 0).op(8, -2)
                .op(10, 0).op(14, 0);
        Vm vm = new Vm();
        // Deleting save.dat first makes the select start with no stored file, and NEW is asserted
        // false.
        AdaIO.deleteFile("save.dat");
        vm.boot(s);
        assertFalse(ScriptSettings.getBol("NEW"));
        assertTrue(ScriptSettings.getBol("SAVED"));
        assertEquals(0, ScriptSettings.getObj("CLEARED").type());
        assertTrue(ScriptSettings.getBol("LOADED"));
        assertEquals("[1,x,2.5]", ScriptSettings.getObj("A").toString());
        assertEquals(0, ScriptSettings.getObj("B").type());

        Script remove = new Script();
        remove.fn("Main_0").str("save.dat").call(SELECT, 0).op(9, 0).call(REMOVE, 0).op(9, 0).op(10, 0).op(14, 0);
        // Booting the second script on the same Vm removes the selected file.
        vm.boot(remove);
        assertFalse(AdaIO.fileIsExist("save.dat"));
    }
}
