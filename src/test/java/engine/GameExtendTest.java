/*
 * Runs script-side helpers through the test Vm. Each test builds a Script whose Main_0 stores each
 * helper's result in a global, runs it, and reads the globals back through ScriptSettings. Input
 * files are placed with AdaIO.setFileContent under csv/ and patch/ before the script runs. Network
 * tests answer from a loopback ServerSocket made by Vm.serve. The script is started rather than
 * booted, and the test calls ScriptScene.updateAll in a loop of at most 1000 passes, 5 ms apart,
 * until a global shows the result has arrived.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;

import common.ScriptScene;

import game.socket.EncryptedSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's helpers as scripts reach them through GameExtend. */
@RunWith(RobolectricTestRunner.class)
public class GameExtendTest {
    /**
     * The helper that the login and sort scripts call on a JSON text. Its name is built by
     * Script.name from a number and an argument count of 1, not spelled out as the other helpers
     * are.
     */
    static final String JSON = Script.name(-730189122, 1);
    /**
     * JUnit makes a new instance for each test method, so each test starts with its own Vm.
     */
    private final Vm vm = new Vm();

    @Test
    public void csvAndJsonTables() throws Exception {
        // CRLF line ends. Ids 1 and 2 are read, so BYID with id 2 gives "world", BYINDEX with
        // index 0 gives "hello", and IDS is [1,2] in file order.
        AdaIO.setFileContent("csv/a.csv", "1,hello\r\n2,world\r\n".getBytes());
        // The loadDirectory call names only csv, yet the JsonTableCache calls find this file under
        // patch/ by its bare name t.csv.
        AdaIO.setFileContent("patch/t.csv", "5,{\"a\":1}\r\n6,{\"a\":2}\r\n".getBytes());
        // Bare LF line ends and no final newline; LAST checks that the last row, "two", is still
        // read.
        AdaIO.setFileContent("csv/b.csv", "1,one\n2,two".getBytes());
        // CRLF with no trailing newline; J2 checks that id 8, the last row, still parses as {a:4}.
        AdaIO.setFileContent("patch/u.csv", "7,{\"a\":3}\r\n8,{\"a\":4}".getBytes());
        Script s = new Script();
        s.fn("Main_0")
                .let("X", "CsvManager_loadDirectory_1", "csv")
                .let("BYID", "CsvManager_getTextById_2", "a.csv", 2)
                .let("BYINDEX", "CsvManager_getTextByIndex_2", "a.csv", 0)
                .let("IDS", "CsvManager_getIds_1", "a.csv")
                .let("J", "JsonTableCache_getJsonById_2", "t.csv", 6)
                .let("KEY", "JsonTableCache_getKeyAt_2", "t.csv", 1)
                .let("ALL", "JsonTableCache_toJsonArrayWithId_1", "t.csv")
                .let("LAST", "CsvManager_getTextById_2", "b.csv", 2)
                .let("J2", "JsonTableCache_getJsonById_2", "u.csv", 8)
                .op(10, 0).op(14, 0);
        vm.boot(s);
        assertEquals("world", ScriptSettings.getStr("BYID"));
        assertEquals("hello", ScriptSettings.getStr("BYINDEX"));
        assertEquals("[1,2]", ScriptSettings.getObj("IDS").toString());
        assertEquals("{a:2}", ScriptSettings.getObj("J").toString());
        // getKeyAt counts from 0, so index 1 is the second row, whose id is 6.
        assertEquals(6, ScriptSettings.getNum("KEY"));
        // toJsonArrayWithId adds each row's id under "_id_"; element 0 comes from the row with id
        // 5.
        assertEquals(5, ScriptSettings.getObj("ALL").getAVal(0).getMVal(new common.ScriptObj("_id_")).getNum());
        assertEquals("two", ScriptSettings.getStr("LAST"));
        assertEquals("{a:4}", ScriptSettings.getObj("J2").toString());
    }

    /**
     * The login action goes doing, then reads back the token of the account asked last (carol was
     * asked just before); an empty account fails.
     */
    @Test
    public void loginActionReadsTheTokenBack() throws Exception {
        Script s = new Script();
        Script.Fn main = s.fn("Main_0");
        // carol is asked once and never waited on. The login for alice then runs after it.
        ask(main, "carol");
        login(main, "alice", "ALICE")
                .let("TOKEN", "ActionManager_getResult_0");
        // The empty account ends in state 3, while alice's login ends in 2.
        login(main, "", "EMPTY").op(10, 0).op(14, 0);
        vm.boot(s);
        assertEquals(2, ScriptSettings.getNum("ALICE"));
        assertEquals("alice", ScriptSettings.getObj("TOKEN").getAVal(0).getStr());
        // The second element's text is not compared; only its length of 36 is checked.
        assertEquals(36, ScriptSettings.getObj("TOKEN").getAVal(1).getStr().length());
        assertEquals(3, ScriptSettings.getNum("EMPTY"));
    }

    /** Asks for account's token (the login action). */
    private static Script.Fn ask(Script.Fn fn, String account) {
        // Spelled out with set, get and call because the second argument is the global P, not a
        // literal; let is only used with literal arguments here.
        return fn.let("P", JSON, "[\"" + account + "\"]").set("X").str("login").get("P")
                .call("ActionManager_doAction_2", 0).op(8, -2);
    }

    /** Asks for account's token and waits while the state reads doing (1); the state ends in global. */
    private static Script.Fn login(Script.Fn fn, String account, String global) {
        // Taken after ask's steps, so the jump back re-reads the state without asking again.
        int wait = ask(fn, account).pc();
        return fn.let(global, "ActionManager_getState_0").get(global).num(1).op(19, 7).jump(15, wait);
    }

    @Test
    public void blackWordsAreFoundAndMasked() throws Exception {
        // Each file is one character trie; the root is a node too.
        String bad = "{\"flag\":0,\"nodes\":[{\"c\":\"b\",\"flag\":0,\"nodes\":[{\"c\":\"a\",\"flag\":0,"
                + "\"nodes\":[{\"c\":\"d\",\"flag\":1,\"nodes\":[]}]}]}]}";
        // Writes blackword1 to blackword7. Only the third holds the root, b, a, d path, where flag
        // 1 on d ends a word; the others are bare roots.
        for (int i = 1; i <= 7; i++) {
            // Each file is one CSV row: id 0, then the trie JSON.
            AdaIO.setFileContent("patch/blackword" + i + ".csv", ("0," + (i == 3 ? bad : "{\"flag\":0,\"nodes\":[]}")).getBytes());
        }
        Script s = new Script();
        s.fn("Main_0")
                .let("X", "BlackWordFilter_loadFilters_0")
                .let("HAS", "BlackWordFilter_containsBlackWord_1", "so bad")
                .let("NOT", "BlackWordFilter_containsBlackWord_1", "good ba")
                .let("MASKED", "BlackWordFilter_maskBlackWords_1", "a bad day, ba d")
                .let("EMOJI", "BlackWordFilter_containsBlackWord_1", "\ud83d\ude00bad")
                .let("MASKED2", "BlackWordFilter_maskBlackWords_1", "bad \u0444")
                .op(10, 0).op(14, 0);
        vm.boot(s);
        assertTrue(ScriptSettings.getBol("HAS"));
        assertFalse(ScriptSettings.getBol("NOT"));
        // Traced: "bad" reaches the flagged d and becomes "***". In "ba d" the match goes b, a,
        // passes the space, then d, so the letters are masked and the space stays: "** *". In
        // "good ba" the match stops at a, whose flag is 0, so NOT is false.
        assertEquals("a *** day, ** *", ScriptSettings.getStr("MASKED"));
        assertTrue(ScriptSettings.getBol("EMOJI"));
        // The Cyrillic letter after the space does not match the trie and is left as it is.
        assertEquals("*** \u0444", ScriptSettings.getStr("MASKED2"));
    }

    @Test
    public void versionListRandomSortAndDesText() throws Exception {
        // XOR keys for text(): names in the resource section use code, the dependency names use
        // hash.
        byte[] code = {1, 2, 3, 4};
        byte[] hash = {4, 3, 2, 1};
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write("ELV".getBytes());
        list.write(new byte[] {0, 1, 2, 3, 4});
        text(list, "skip", code);
        le(list, 0, 0, 1);
        text(list, "res1", code);
        list.write(new byte[] {0, 2});
        // These values come out in this order as length, hashCode, zipLength, zipHashCode and
        // assetNamesCount. For example 0x01020304 is 16777216 + 131072 + 768 + 4 = 16909060.
        le(list, 100, 0x01020304, 50, 7, 1);
        text(list, "dep", hash);
        le(list, 1);
        text(list, "r2", hash);
        AdaIO.setFileContent("patch/list.bin", list.toByteArray());
        Script s = new Script();
        s.fn("Main_0")
                .let("LIST", "VersionListParser_parseVersionList_1", "list.bin")
                .let("X", "LcgRandom_setSeed_1", 5)
                .let("R1", "LcgRandom_nextInt_1", 10)
                .let("R2", "LcgRandom_nextIntInRange_2", 10, 20)
                .let("PAIRS", JSON, "[[\"c\",3],[\"a\",1],[\"b\",2]]")
                .set("SORTED").get("PAIRS").call("ObjQuickSort_quickSort_1", 0).op(8, -2)
                .let("DES", "DesBase64Codec_encryptText_2", "12345678", "hello")
                .set("TEXT").str("12345678").get("DES").call("DesBase64Codec_decryptText_2", 0).op(8, -2)
                .op(10, 0).op(14, 0);
        vm.boot(s);
        // The entry written as "skip" does not appear in the parsed result; res1 is the only
        // resource listed.
        assertEquals("{\"ResourceNameList\":[{\"name\":\"res1\",\"variant\":\"null\",\"loadType\":\"2\",\"length\":100,"
                + "\"hashCode\":16909060,\"zipLength\":50,\"zipHashCode\":7,\"assetNamesCount\":1,\"assetNames\":[]}],"
                + "\"dependencyAssetNames\":{\"dep\":[\"r2\"]},\"resourceGroup\":[]}", ScriptSettings.getStr("LIST"));
        assertEquals(1, ScriptSettings.getNum("R1"));
        // Seed 5 fixes both draws, so R1 is 1 and R2 is 19 on every run.
        assertEquals(19, ScriptSettings.getNum("R2"));
        // The result lists only the first elements. Ordering by letter or by number gives the same
        // a, b, c here, so the test does not tell the two apart.
        assertEquals("[a,b,c]", ScriptSettings.getObj("SORTED").toString());
        // 12 is the Base64 length of 8 bytes.
        assertEquals(12, ScriptSettings.getStr("DES").length());
        assertEquals("hello", ScriptSettings.getStr("TEXT"));
    }

    /**
     * Writes a length byte, then each byte XORed with the key, cycling through it. With code
     * {1,2,3,4}, "res1" becomes 'r'^1, 'e'^2, 's'^3, '1'^4. write keeps only the low 8 bits, so a
     * length over 255 would wrap.
     */
    private static void text(ByteArrayOutputStream out, String text, byte[] code) {
        byte[] data = text.getBytes();
        out.write(data.length);
        for (int i = 0; i < data.length; i++) {
            out.write(data[i] ^ code[i % code.length]);
        }
    }

    /**
     * Writes each int as four bytes, low byte first, because write keeps only the low 8 bits of
     * each shift. For example 0x01020304 is written as 04 03 02 01.
     */
    private static void le(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            for (int i = 0; i < 4; i++) {
                out.write(value >>> (8 * i));
            }
        }
    }

    @Test
    public void encryptedSocketTalksToALoopbackServer() throws Exception {
        // Reads frames that each start with an int length, and decrypts them. A frame whose text
        // contains 100001 gets no reply; any other frame is answered encrypted as "echo " plus its
        // text, with the same length prefix.
        ServerSocket server = Vm.serve((in, out) -> {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                String text = new String(EncryptedSocket.decrypt(frame), "UTF-8");
                if (!text.contains("100001")) {
                    byte[] answer = EncryptedSocket.encrypt(("echo " + text).getBytes("UTF-8"));
                    out.writeInt(answer.length);
                    out.write(answer);
                }
            }
        });
        Script page = new Script();
        Script.Fn fn = page.fn("Main_0")
                .let("X", "EncryptedSocket_setAesKey_1", "0123456789abcdef")
                .let("X", "EncryptedSocket_4", "127.0.0.1", server.getLocalPort(), 5000, 60000);
        // Loop start: the connection state is read here on each pass.
        int connect = fn.pc();
        fn.call("EncryptedSocket_getState_0", 0).num(1).op(19, 7);
        int connected = fn.pc();
        // jump(25, 0) is written with a blank target, and patch(connected, ...) points it just
        // past the loop. Until that jump is taken, each pass calls SUSPEND and jumps back to
        // connect.
        fn.jump(25, 0).op(9, 0).call(SceneTest.SUSPEND, 0).op(9, 0).jump(16, connect).patch(connected, fn.pc())
                .op(9, 0).let("SENT", "EncryptedSocket_send_1", "{\"a\":1}");
        int receive = fn.pc();
        // Same pattern as the connect loop: GOT is compared with "{}", and the patched jump at got
        // leaves the loop.
        fn.let("GOT", "EncryptedSocket_receive_0").get("GOT").str("{}").op(19, 4);
        int got = fn.pc();
        fn.jump(15, 0).call(SceneTest.SUSPEND, 0).op(9, 0).jump(16, receive).patch(got, fn.pc())
                .let("X", "EncryptedSocket_close_0").op(10, 0).op(14, 0);
        // start, unlike boot, leaves the script to be advanced by the updateAll calls below, which
        // is how the SUSPEND loops move on.
        vm.start(page);
        // String.valueOf covers GOT while it is still null. The bound of 1000 passes at 5 ms each
        // caps the wait at about five seconds.
        for (int i = 0; i < 1000 && !String.valueOf(ScriptSettings.getStr("GOT")).startsWith("echo"); i++) {
            ScriptScene.updateAll();
            Thread.sleep(5);
        }
        server.close();
        assertTrue(ScriptSettings.getBol("SENT"));
        assertEquals("echo {\"a\":1}", ScriptSettings.getStr("GOT"));
    }

    @Test
    public void httpLoaderLoadsAndFailsOnAShortBody() throws Exception {
        adapter.AdaTask.start();
        // full sends all 5 bytes it declares. cut declares 5 but sends only "HEL" before the
        // connection closes.
        ServerSocket full = Vm.serve((in, out) -> answer(in, out, "HELLO", 5));
        ServerSocket cut = Vm.serve((in, out) -> answer(in, out, "HEL", 5));
        Script page = new Script();
        Script.Fn fn = page.fn("Main_0");
        // The same request-and-wait steps run for each server, with globals suffixed 1 for full
        // and 2 for cut.
        for (ServerSocket server : new ServerSocket[] {full, cut}) {
            String n = server == full ? "1" : "2";
            fn.let("X", "HttpLoader_request_3", "http://127.0.0.1:" + server.getLocalPort() + "/", "a=1", false);
            int wait = fn.pc();
            // Each pass compares the status with -1; the patched jump at done leaves the wait
            // loop.
            fn.let("S" + n, "HttpLoader_getStatus_0").get("S" + n).num(-1).op(19, 3);
            int done = fn.pc();
            fn.jump(15, 0).call(SceneTest.SUSPEND, 0).op(9, 0).jump(16, wait).patch(done, fn.pc())
                    .let("D" + n, "HttpLoader_getData_0").let("N" + n, "HttpLoader_getTotalBytes_0");
        }
        // END is set only after both loaders finish, so the update loop below can stop on it.
        fn.set("END").op(1, 1).op(8, -2).op(10, 0).op(14, 0);
        vm.start(page);
        for (int i = 0; i < 1000 && !ScriptSettings.getBol("END"); i++) {
            ScriptScene.updateAll();
            Thread.sleep(5);
        }
        adapter.AdaTask.stop();
        assertEquals(0, ScriptSettings.getNum("S1"));
        assertEquals("HELLO", ScriptSettings.getStr("D1"));
        assertEquals(5, ScriptSettings.getNum("N1"));
        // The short body ends with status -1, against 0 for the full one. D2 and N2 are stored but
        // not checked.
        assertEquals(-1, ScriptSettings.getNum("S2"));
    }

    /** Reads the request head and answers 200 with a Content-Length of length and the body given. */
    private static void answer(java.io.DataInputStream in, DataOutputStream out, String body, int length) throws Exception {
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // the request head
        }
        // Connection: close ends the stream after the body, so a body shorter than the declared
        // length runs out early.
        out.writeBytes("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n" + body);
        out.flush();
    }
}
