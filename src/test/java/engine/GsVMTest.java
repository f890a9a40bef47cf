package engine;

import static org.junit.Assert.assertEquals;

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
                .op(10, 0).op(14, 0);
        s.fn("Add_2").op(22, 1).op(22, 0).op(5, 0).op(5, 1).op(19, 11).op(14, 0);
        vm.boot(s);
        assertEquals(11, ScriptSettings.getNum("X"));
        assertEquals("v1.5", ScriptSettings.getStr("S"));
        assertEquals(7, ScriptSettings.getNum("R"));
    }
}
