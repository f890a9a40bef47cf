package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import common.ScriptScene;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A page's TCP connection (NetworkConnection on AdaTCP) to an echo server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TcpTest {
    static final String OPEN = Script.name(-933553187, 4), QUERY = Script.name(-868971760, 0),
            SEND = Script.name(38055557, 2), CLOSE = Script.name(1704062009, 0);

    @Test
    public void sendsAPacketAndReadsTheAnswer() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    int type = in.readInt();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    if (type != 0) {
                        out.writeInt(type + 1);
                        out.writeInt(payload.length);
                        out.write(payload);
                    }
                }
            } catch (Exception e) {
                // the connection closed
            }
        });
        echo.start();
        Script page = new Script();
        Script.Fn fn = page.fn("Main_0")
                .call(GsVMTest.NEW_ARRAY, 0).op(22, 0)
                .op(5, 0).num(1).call(GsVMTest.APPEND, 0).op(9, 0)
                .op(5, 0).str("x").call(GsVMTest.APPEND, 0).op(9, 0)
                .op(5, 0).dec(2.5f).call(GsVMTest.APPEND, 0).op(9, 0)
                .str("127.0.0.1").num(server.getLocalPort()).num(10).num(10).call(OPEN, 1).op(9, 0)
                .set("LOST").num(7).op(5, 0).call(SEND, 1).op(8, -2);
        int loop = fn.pc();
        fn.set("Q").call(QUERY, 1).op(8, -2).get("Q").str("").op(19, 4);
        int branch = fn.pc();
        fn.jump(15, 0).call(SceneTest.SUSPEND, 1).op(9, 0).jump(16, loop).patch(branch, fn.pc())
                .call(CLOSE, 1).op(9, 0).op(10, 0).op(14, 0);
        new Vm().start(page);
        for (int i = 0; i < 1000 && (i == 0 || "".equals(ScriptSettings.getObj("Q").toString())); i++) {
            ScriptScene.updateAll();
            Thread.sleep(5);
        }
        server.close();
        echo.join();
        assertFalse(ScriptSettings.getBol("LOST"));
        assertEquals("[8,[1,x,2.5]]", ScriptSettings.getObj("Q").toString());
    }
}
