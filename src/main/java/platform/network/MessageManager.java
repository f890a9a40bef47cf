/*
 * Sends numbered request frames to the account server over one socket and matches each reply to
 * its waiting callback by sequence number. waitMessage registers a Pending under a fresh id, arms
 * a main-looper timeout and queues the send on the single sender thread. That thread also opens
 * the socket when needed and runs every close, so connect, send and close never overlap. Each
 * connection has its own daemon reader thread, which decodes replies, stores the 2000 and 2001
 * lists, then calls finish. finish removes the Pending, so whichever of reply, send failure or
 * timeout comes first delivers the callback and the others do nothing.
 */
package platform.network;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the account server. Each message goes out as one frame
 * [int type][int seq][int count]{[int len][UTF-8 bytes]}* (len -1 = null) and comes back as
 * [int type][int seq][int state][int len][UTF-8 bytes]. Callbacks run on the main looper, once:
 * with the reply's state, or -20 when no reply came in time.
 */
public class MessageManager {
	static final String TAG = "SdkInvoker";
	public static final int MSG_INIT = 1000;
	public static final String SDK_VERSION = "1";
	public static final int DEFAULT_TIMEOUT = 15000;

	private static MessageManager instance;

	Context context;
	Object[] initData;
	Socket socket;
	DataOutputStream out;
	final AtomicInteger seq = new AtomicInteger(1);
	/**
	 * Calls still waiting for an answer, keyed by their sequence number; an entry leaves at its
	 * first finish.
	 */
	final Map<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
	final ExecutorService sender = Executors.newSingleThreadExecutor();
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Written by the reader thread and read from any thread; a later reply replaces a key's whole
	 * list.
	 */
	final Map<String, Object[]> serverLists = new ConcurrentHashMap<String, Object[]>();
	final Map<String, Object[]> serverPageLists = new ConcurrentHashMap<String, Object[]>();

	static class Pending {
		int type;
		MessageCallback callback;
		boolean done;
	}

	/**
	 * Creates the one instance on the first call; a non-null context replaces the stored one, and
	 * null keeps it.
	 */
	public static synchronized MessageManager getInstance(Context context) {
		if (instance == null) {
			instance = new MessageManager();
		}
		if (context != null) {
			instance.context = context;
		}
		return instance;
	}

	public static MessageManager getInstance() {
		return getInstance(null);
	}

	/**
	 * data: host, port, appid, agent, channel, native agent, native channel. An empty host or port
	 * takes GlobalConfig's.
	 */
	public void initializeSocket(Activity activity, Object[] data, MessageCallback callback) {
		if (activity != null) {
			context = activity;
		}
		initData = data;
		// Queued before the init send on the same single thread, so the init message always goes
		// out on a new connection built from the host and port just stored in initData.
		sender.execute(new Runnable() {
			public void run() {
				close();
			}
		});
		// Drops host and port and appends the version. A 7-entry data gives args of 6: entries 2
		// to 6 go to 0 to 4, and SDK_VERSION goes to 5. data needs at least two entries.
		Object[] args = new Object[data.length - 1];
		System.arraycopy(data, 2, args, 0, data.length - 2);
		args[args.length - 1] = SDK_VERSION;
		waitMessage(MSG_INIT, args, callback, DEFAULT_TIMEOUT);
	}

	public void waitMessage(int type, Object[] args, MessageCallback callback) {
		waitMessage(type, args, callback, DEFAULT_TIMEOUT);
	}

	public void waitMessage(final int type, final Object[] args, MessageCallback callback, int timeoutMs) {
		// Each call gets its own id, starting at 1; the reply must carry the same id for finish to
		// find the call.
		final int id = seq.getAndIncrement();
		final Pending p = new Pending();
		p.type = type;
		p.callback = callback;
		pending.put(id, p);
		// The timeout fires even after a reply has come; finish then finds no entry and does
		// nothing.
		handler.postDelayed(new Runnable() {
			public void run() {
				finish(id, -20, null);
			}
		}, timeoutMs);
		sender.execute(new Runnable() {
			public void run() {
				try {
					send(type, id, args);
				} catch (IOException e) {
					Log.i(TAG, "send " + type + " failed: " + e);
					close();
					finish(id, -20, null);
				}
			}
		});
	}

	public Object[] getServerList(String key) {
		return serverLists.get(key);
	}

	public Object[] getServerPageLsit(String key) {
		return serverPageLists.get(key);
	}

	/** Drops the connection; the next message connects again. */
	public void restatSocket() {
		sender.execute(new Runnable() {
			public void run() {
				close();
			}
		});
	}

	public void stop() {
		restatSocket();
	}

	private void send(int type, int id, Object[] args) throws IOException {
		// Connects lazily on the sender thread, on the first send or after any close.
		if (socket == null) {
			connect();
		}
		int n = args == null ? 0 : args.length;
		out.writeInt(type);
		out.writeInt(id);
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			// Non-strings go as their String.valueOf text; a null entry goes as length -1.
			writeString(out, args[i] == null ? null : String.valueOf(args[i]));
		}
		out.flush();
	}

	private void connect() throws IOException {
		String host = GlobalConfig.serverHost;
		int port = GlobalConfig.serverPort;
		// A non-empty host or port in initData overrides GlobalConfig's; the port text must parse
		// as an int.
		if (initData != null && initData.length > 1) {
			if (initData[0] != null && !"".equals(initData[0])) {
				host = String.valueOf(initData[0]);
			}
			if (initData[1] != null && !"".equals(initData[1])) {
				port = Integer.parseInt(String.valueOf(initData[1]));
			}
		}
		final Socket s = new Socket();
		// Waits up to 10 s for the connection; a failure throws IOException back to send.
		s.connect(new InetSocketAddress(host, port), 10000);
		socket = s;
		out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						int type = in.readInt();
						int id = in.readInt();
						int state = in.readInt();
						String data = readString(in);
						// Lists are stored before finish posts the callback, so the callback can
						// already read them through getServerList.
						if (state == 200) {
							keepLists(type, data);
						}
						finish(id, state, data);
					}
				} catch (IOException e) {
					Log.i(TAG, "account socket closed: " + e);
					sender.execute(new Runnable() {
						public void run() {
							// Only the reader of the current socket closes it. A reader whose
							// socket was already replaced or closed ends here without touching the
							// newer connection.
							if (socket == s) {
								close();
							}
						}
					});
				}
			}
		}, "MessageManager");
		// Daemon, so a reader blocked on readInt does not keep the process alive.
		reader.setDaemon(true);
		reader.start();
	}

	/** Replies of 2000/2001 are {key: [entries]}: kept for getServerList/getServerPageLsit. */
	private void keepLists(int type, String data) {
		if (type != 2000 && type != 2001) {
			return;
		}
		// Example: a type-2000 reply {"s1":[1,"a"]} stores key s1 as {"1","a"} in serverLists. A
		// reply that is not such an object is logged, and any keys stored before the error stay.
		Map<String, Object[]> target = type == 2000 ? serverLists : serverPageLists;
		try {
			JSONObject json = new JSONObject(data);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray arr = json.getJSONArray(key);
				Object[] list = new Object[arr.length()];
				for (int i = 0; i < list.length; i++) {
					list[i] = arr.get(i).toString();
				}
				target.put(key, list);
			}
		} catch (Exception e) {
			Log.i(TAG, "server list reply: " + e);
		}
	}

	private void close() {
		if (socket != null) {
			try {
				// Closing the socket also makes its reader's blocked readInt throw, which ends
				// that thread.
				socket.close();
			} catch (IOException e) {
			}
		}
		socket = null;
		out = null;
	}

	/**
	 * remove is atomic on the concurrent map, so when a reply and a timeout race for one id, only
	 * the first gets the Pending.
	 */
	private void finish(int id, final int state, final Object data) {
		final Pending p = pending.remove(id);
		if (p == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				if (p.callback != null) {
					p.callback.operate(p.type, state, data);
				}
			}
		});
	}

	public static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		// The length counts UTF-8 bytes, not chars: "é" writes 2 and then two bytes.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	public static String readString(DataInputStream in) throws IOException {
		int len = in.readInt();
		// Any negative length reads as null; readFully blocks until all len bytes arrive, or
		// throws at end of stream.
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
