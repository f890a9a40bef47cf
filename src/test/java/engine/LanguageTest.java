package engine;

import static org.junit.Assert.assertEquals;

import adapter.AdaIO;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A selected translation table applies to the strings of scripts loaded after it, until none is selected. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    static final String SELECT = Script.name(-1590243855, 1);

    @Test
    public void scriptsLoadedAfterSelectAreTranslated() throws Exception {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        out.writeInt(2);
        out.writeInt("hello".hashCode());
        out.writeUTF("bonjour");
        // Function names (a '_' before the last char) keep their text.
        out.writeInt("Text_0".hashCode());
        out.writeUTF("Texte");
        Vm vm = new Vm();
        AdaIO.setFileContent("patch/fr.lang", table.toByteArray());
        Script text = new Script();
        text.fn("Text_0").set("T").str("hello").op(8, -2).op(10, 0).op(14, 0);
        Vm.write("text.cs", text);
        Script plain = new Script();
        plain.fn("Plain_0").set("P").str("hello").op(8, -2).op(10, 0).op(14, 0);
        Vm.write("plain.cs", plain);
        Script s = new Script();
        s.fn("Main_0")
                .str("fr.lang").call(SELECT, 0).op(9, 0)
                .str("text.cs").call(GsVMTest.DEFINE, 0).op(9, 0)
                .call("Text_0", 0).op(9, 0)
                .op(10, 0).call(SELECT, 0).op(9, 0)
                .str("plain.cs").call(GsVMTest.DEFINE, 0).op(9, 0)
                .call("Plain_0", 0).op(9, 0)
                .op(10, 0).op(14, 0);
        vm.boot(s);
        assertEquals("bonjour", ScriptSettings.getStr("T"));
        // Selecting none: scripts loaded after it keep their text.
        assertEquals("hello", ScriptSettings.getStr("P"));
    }
}
