/*
 * Tests reading resources and files through AdaIO by booting a VM on a small script and checking
 * the values it stores. Each script's Main_0 calls bridge functions by name, and each set(...) ...
 * op(8, -2) stores a call's result in a global that the test reads back through ScriptSettings.
 * The first test builds a gzipped resource pack in memory, lists it in version.json, and then
 * checks asset lookup, patch switching and table queries. The second test writes, deletes and
 * clears files, and reads free space from a shadowed StatFs.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Resources and files as scripts reach them through AdaIO. */
@RunWith(RobolectricTestRunner.class)
public class AdaIOTest {
    /**
     * Script.name builds each name from a number and a count, and the scripts below call functions
     * only through these constants.
     */
    static final String RESOURCE_EXISTS = Script.name(978338455, 1), PATCH = Script.name(1882134131, 1),
            LOAD_VERSION = Script.name(-264712125, 0), LOAD_OUTLINE = Script.name(-1102673619, 0),
            WRITE = Script.name(1180984258, 2), EXISTS = Script.name(815830021, 1),
            DELETE = Script.name(-1142564935, 1), CLEAR_DIR = Script.name(263664210, 1),
            FREE_MB = Script.name(1539951093, 0), ROWS = Script.name(-247726135, 1),
            QUERY = Script.name(-663360961, 3);

    @Test
    public void resourcesFromAssetsPatchesAndOutlinePacks() throws Exception {
        Vm vm = new Vm();
        // A newer resource.out listed in version.json holds table 7, gzipped and over 2 MiB inflated.
        String text = new String(new char[2200000]).replace('\0', 'x');
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer, so the stream must be closed
        // before gz.size() is read on the pack's length field.
        try (GZIPOutputStream zip = new GZIPOutputStream(gz)) {
            // The table is a header row of column names and then one data row, which the test
            // later reads by the names "name" and "text".
            zip.write(("[[\"name\",\"text\"],[\"n1\",\"" + text + "\"]]").getBytes());
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // The pack header is four big-endian ints: entry count 1, the hash of "0007.te" as the
        // key, 0, and the gzip length, followed by the gzip bytes.
        DataOutputStream out = new DataOutputStream(pack);
        out.writeInt(1);
        out.writeInt("0007.te".hashCode());
        out.writeInt(0);
        out.writeInt(gz.size());
        out.write(gz.toByteArray());
        // The pack goes under folder 1001, and version.json maps that key to resource.out.
        AdaIO.setFileContent("out/1001/resource.out", pack.toByteArray());
        AdaIO.setFileContent("version.json", "{\"1001\":[\"resource.out\"]}".getBytes());
        // only.cs is the file whose reachability the script checks before and after the PATCH
        // calls.
        Vm.write("only.cs", new Script());

        Script s = new Script();
        s.fn("Main_0")
                .set("ASSET").str("agent").call(RESOURCE_EXISTS, 0).op(8, -2)
                .set("PATCHED").str("only.cs").call(RESOURCE_EXISTS, 0).op(8, -2)
                .op(1, 0).call(PATCH, 0).op(9, 0)
                .set("UNPATCHED").str("only.cs").call(RESOURCE_EXISTS, 0).op(8, -2)
                .op(1, 1).call(PATCH, 0).op(9, 0)
                .call(LOAD_VERSION, 0).op(9, 0)
                .call(LOAD_OUTLINE, 0).op(9, 0)
                .set("ROWS").num(7).call(ROWS, 0).op(8, -2)
                .set("ROW").num(7).num(1).op(1, 1).call(QUERY, 0).op(8, -2)
                .op(10, 0).op(14, 0);
        // The assertions rely on boot having run Main_0 to its end before it returns.
        vm.boot(s);
        assertTrue(ScriptSettings.getBol("ASSET"));
        assertTrue(ScriptSettings.getBol("PATCHED"));
        // The first PATCH call makes only.cs unreachable. The second PATCH call comes before the
        // version and outline loads that expose table 7.
        assertFalse(ScriptSettings.getBol("UNPATCHED"));
        // ROWS counts only the data row and not the header row.
        assertEquals(1, ScriptSettings.getNum("ROWS"));
        assertEquals("n1", ScriptSettings.getObj("ROW").getMVal(new common.ScriptObj("name")).getStr());
        // All 2,200,000 characters come back, so the inflated body is not cut at any size below
        // that.
        assertEquals(text, ScriptSettings.getObj("ROW").getMVal(new common.ScriptObj("text")).getStr());
    }

    @Test
    public void writeDeleteClearAndFreeSpace() throws Exception {
        Vm vm = new Vm();
        // Robolectric's StatFs shadow reports 4096-byte blocks, so 600 available blocks are
        // 2,457,600 bytes. Long division by 1,048,576 gives 2 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 600, 600);
        Script s = new Script();
        s.fn("Main_0")
                .str("d/a.txt").str("abc").call(WRITE, 0).op(9, 0)
                .str("d/b.txt").str("xyz").call(WRITE, 0).op(9, 0)
                .set("A").str("d/a.txt").call(EXISTS, 0).op(8, -2)
                .str("d/a.txt").call(DELETE, 0).op(9, 0)
                .set("A2").str("d/a.txt").call(EXISTS, 0).op(8, -2)
                .str("d").call(CLEAR_DIR, 0).op(9, 0)
                .set("B").str("d/b.txt").call(EXISTS, 0).op(8, -2)
                .set("FREE").call(FREE_MB, 0).op(8, -2)
                .op(10, 0).op(14, 0);
        vm.boot(s);
        assertTrue(ScriptSettings.getBol("A"));
        assertFalse(ScriptSettings.getBol("A2"));
        // CLEAR_DIR removed b.txt, but the next line shows that the directory d itself stays.
        assertFalse(ScriptSettings.getBol("B"));
        assertTrue(AdaIO.fileIsExist("d"));
        assertEquals(600L * 4096 / 1048576, ScriptSettings.getNum("FREE"));
    }
}
