/*
 * Runs a loopback HTTP server that records each request as "method query body" and answers "ok "
 * plus that line, with 404 for /missing and 200 otherwise. A script page sends four requests, a
 * GET, a POST, an upload and a failing GET. After each one it runs await, which stores state,
 * text, sizes and a saved file in globals suffixed 1 to 4. The test pumps scene updates until S4
 * exists, then checks those globals and the server's log. It ends with two posts through one
 * AdaHTTP.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.AdaHTTP;
import adapter.AdaIO;
import adapter.AdaTask;

import com.sun.net.httpserver.HttpServer;

import common.ScriptScene;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTP requests a page makes through AdaHTTP, against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    static final String OPEN = Script.name(-318620366, 1), GET = Script.name(157235680, 1),
            POST = Script.name(846228218, 1), FILE = Script.name(-2011758052, 2), STATE = Script.name(-1682924252, 0),
            TEXT = Script.name(-991651026, 0), SIZE = Script.name(787344294, 0), READ = Script.name(359690967, 0),
            STORE = Script.name(-1091333471, 1);
    /**
     * Filled by the server's handler in arrival order; the asserts index it by request order.
     */
    private final ArrayList<String> seen = new ArrayList<>();
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, read back into url once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // Reads the body to end of stream so the log line can echo it.
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            // getQuery is null without a query string, so a POST body gives "POST null b=2"; a GET
            // of a=1 gives "GET a=1 " with a trailing space.
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body;
            seen.add(line);
            byte[] answer = ("ok " + line).getBytes();
            // The 404 is what leaves S4 at -1 while the 200 requests give 0.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        AdaTask.start();
    }

    @After
    public void stop() {
        AdaTask.stop();
        server.stop(0);
    }

    /** Waits a frame at a time until the request ends, keeps state, text and sizes as globals, stores the content. */
    private static void await(Script.Fn fn, String n) {
        int loop = fn.pc();
        fn.call(STATE, 0).num(-1).op(19, 3);
        // Position of the exit jump, patched to point past the wait loop.
        int branch = fn.pc();
        fn.jump(15, 0).call(SceneTest.SUSPEND, 0).op(9, 0).jump(16, loop).patch(branch, fn.pc())
                .set("S" + n).call(STATE, 0).op(8, -2)
                .set("T" + n).call(TEXT, 0).op(8, -2)
                .set("C" + n).call(SIZE, 0).op(8, -2)
                .set("R" + n).call(READ, 0).op(8, -2)
                .set("F" + n).str("got" + n + ".txt").call(STORE, 0).op(8, -2);
    }

    @Test
    public void getPostUploadAndFailure() throws Exception {
        Script page = new Script();
        Script.Fn fn = page.fn("Main_0");
        // Each row holds a path, a request function and its argument; only the FILE row also
        // pushes a file name.
        String[][] requests = {{"/api", GET, "a=1"}, {"/api", POST, "b=2"}, {"/api", FILE, "f=1"}, {"/missing", GET, "a=1"}};
        for (int i = 0; i < requests.length; i++) {
            fn.str(url + requests[i][0]).call(OPEN, 0).op(9, 0).str(requests[i][2]);
            // Reference comparison works because the row holds this same FILE constant.
            if (requests[i][1] == FILE) {
                fn.str("up.bin");
            }
            fn.call(requests[i][1], 0).op(9, 0);
            await(fn, String.valueOf(i + 1));
        }
        fn.op(10, 0).op(14, 0);
        Vm vm = new Vm();
        AdaIO.setFileContent("up.bin", "FILE".getBytes());
        vm.start(page);
        // At most 1000 updates 5 ms apart, stopping once the last request's state has been stored.
        for (int i = 0; i < 1000 && ScriptSettings.getObj("S4") == null; i++) {
            ScriptScene.updateAll();
            Thread.sleep(5);
        }
        assertEquals("ok GET a=1 ", ScriptSettings.getStr("T1"));
        assertEquals(0, ScriptSettings.getNum("S1"));
        // "ok GET a=1 " is 11 bytes, so both sizes are 11.
        assertEquals(11, ScriptSettings.getNum("C1"));
        assertEquals(11, ScriptSettings.getNum("R1"));
        assertTrue(ScriptSettings.getBol("F1"));
        assertEquals("ok GET a=1 ", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(AdaIO.getBaseDirectory() + "got1.txt").toPath())));
        assertFalse(ScriptSettings.getBol("F4"));
        assertEquals("POST null b=2", seen.get(1));
        assertEquals("POST f=1 FILE", seen.get(2));
        assertEquals(-1, ScriptSettings.getNum("S4"));
        // A second post on the same connection sends its own body.
        AdaHTTP http = new AdaHTTP(url + "/api");
        http.setRequest("c=3", true);
        // Four page requests came first, so c=3 is the fifth line and d=4 the sixth.
        for (int i = 0; i < 1000 && seen.size() < 5; i++) {
            Thread.sleep(5);
        }
        http.setRequest("d=4", true);
        for (int i = 0; i < 1000 && seen.size() < 6; i++) {
            Thread.sleep(5);
        }
        assertEquals("POST null d=4", seen.get(5));
    }
}
