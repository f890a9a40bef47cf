/*
 * Exercises the account socket through Platform actions against the fixture's server. It covers
 * connecting with InitializeSocket, reconnecting after restartScoket or after the server drops the
 * link, the server-list jobs, and the pre-order and third-party order jobs. A connect reports
 * State_SocketSuccess rather than State_Success. The hand-written server in the reconnect test
 * shows the framing: the client sends type, sequence, a count and that many strings, and the reply
 * is type, sequence, status 200 and one string, with strings handled by MessageManager.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.Test;

import platform.network.MessageManager;

/** The account socket jobs: connect, server lists, pre-order and order. */
public class PlatformSocketTest extends PlatformTestBase {

	@Test
	public void initializeSocketConnectsAndRestartKeepsItWorking() throws Exception {
		assertEquals(Platform.State_SocketSuccess, act("InitializeSocket", "127.0.0.1", "" + server.socketPort(), "7"));
		platform.doAction("restartScoket", new Object[] { "127.0.0.1", "" + server.socketPort(), "7" });
		assertEquals(Platform.State_Success, act("ServerList", "7"));
	}

	@Test
	public void initializeSocketToNoServerFails() throws Exception {
		// Binding port 0 and then closing gives a local port with nothing listening, so the
		// connect fails.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		assertEquals(Platform.State_Fail, act("InitializeSocket", "127.0.0.1", "" + closed.getLocalPort(), "7"));
	}

	@Test
	public void aMessageAfterTheServerClosedTheConnectionConnectsAgain() throws Exception {
		final ServerSocket once = new ServerSocket(0);
		final Semaphore closed = new Semaphore(0);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) { // each connection gets one reply, then the server closes it
						Socket s = once.accept();
						DataInputStream in = new DataInputStream(s.getInputStream());
						DataOutputStream out = new DataOutputStream(s.getOutputStream());
						// The whole request is read, so the reply can echo its type and sequence.
						int type = in.readInt(), seq = in.readInt();
						for (int i = in.readInt(); i > 0; i--) {
							MessageManager.readString(in);
						}
						out.writeInt(type);
						out.writeInt(seq);
						out.writeInt(200);
						MessageManager.writeString(out, "{}");
						out.flush();
						s.close();
						// Released only after close, so the test knows the first connection is
						// gone before it sends again.
						closed.release();
					}
				} catch (IOException e) {
				}
			}
		});
		// A daemon thread, so the accept loop, which ends only when closing the server socket
		// throws, cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		try {
			assertEquals(Platform.State_SocketSuccess, act("InitializeSocket", "127.0.0.1", "" + once.getLocalPort(), "7"));
			closed.acquire();
			// The server closes each connection after one reply, so ServerList can succeed here
			// only over a new connection.
			Thread.sleep(200);
			assertEquals(Platform.State_Success, act("ServerList", "7"));
		} finally {
			once.close();
		}
	}

	@Test
	public void serverListsAreReadAfterTheirMessage() throws Exception {
		assertEquals(Platform.State_Success, act("ServerList", "7"));
		// GetServerList reads what the earlier ServerList message stored; each entry joins id,
		// name and state with commas.
		assertEquals(Platform.State_Success, act("GetServerList", "all"));
		assertArrayEquals(new Object[] { "1,S1,open", "2,S2,open" }, platform.getResult());
		assertEquals(Platform.State_Success, act("ServerPageList", "2"));
		act("GetServerPageList", "2");
		assertArrayEquals(new Object[] { "21,S21,open", "22,S22,open" }, platform.getResult());
		// A page that was never loaded gives an empty array.
		act("GetServerPageList", "9");
		assertEquals(0, platform.getResult().length);
	}

	@Test
	public void preOrderAndOrderGetIdsFromTheServer() throws Exception {
		assertEquals(Platform.State_Success, act("GeneratePreOrder", "7", "1001", "6.00"));
		// The pre-order id comes back in a JSON result, and the server's stored entry for it
		// contains the product id 1001.
		String preOrder = new JSONObject((String) platform.getResult()[0]).getString("preOrder");
		assertTrue(server.orders.get(preOrder).contains("1001"));
		assertEquals(Platform.State_Success, act("GenerateThirdOrder", "7", "m", "20", "2", preOrder, "6.0", "x", "1"));
		String url = (String) platform.getResult()[0];
		// The third-party order gives a pay URL on the test server whose order id starts with O.
		assertTrue(url.startsWith(server.httpBase() + "/pay?order=O"));
	}
}
