/* Stand-in for the game's account server, account centre, crash collector, patch host, order
 * server and the web pages the SDK opens, which cannot be had here. One small program on loopback:
 * a socket for MessageManager's numbered messages and an HTTP port for the rest. It keeps
 * accounts, sessions, codes and orders in memory. Run: java standin.StandInServer
 * [socketPort [httpPort]] (defaults 9100 9101). */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import platform.network.MessageManager;

public class StandInServer {
	public static final int MIN_SDK_VERSION = 1;

	/** An account: name, password, uid, type, real-name state. */
	static class Account {
		String name, password, uid, type;
		boolean realName;
	}

	final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** phone -> code sent by SMS (4000) or by the account centre. */
	public final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	final Map<String, String> attaches = new ConcurrentHashMap<String, String>();
	public final Map<String, String> orders = new ConcurrentHashMap<String, String>();
	/** Every HTTP request body received, by path, in order. */
	public final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();
	/** Files served under /patch/ (the patch host). */
	public final File patchDir;
	/** The key the game signs its HTTP login with. */
	public String signKey = "jl-sign-key";
	final AtomicInteger ids = new AtomicInteger(1000);
	final Random random = new Random();
	ServerSocket socket;
	HttpServer http;

	public StandInServer(File patchDir) {
		this.patchDir = patchDir;
	}

	public static void main(String[] args) throws Exception {
		int sp = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
		int hp = args.length > 1 ? Integer.parseInt(args[1]) : 9101;
		StandInServer s = new StandInServer(new File("patch")).start(sp, hp);
		System.out.println("stand-in server on 127.0.0.1: socket " + s.socketPort() + ", http " + s.httpPort());
	}

	/** Listens on loopback; a port 0 takes a free one. */
	public StandInServer start(int socketPort, int httpPort) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		socket = new ServerSocket(socketPort, 50, lo);
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "stand-in socket");
		t.setDaemon(true);
		t.start();
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.start();
		return this;
	}

	public int socketPort() {
		return socket.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** Answers one numbered message as if it came over the socket (tests set up accounts this way). */
	public String handleForTest(int type, String... args) {
		return (String) handle(type, args)[1];
	}

	/** Answers one HTTP call as if it came over HTTP. */
	public String answerForTest(String path, String body) throws Exception {
		return answer(path, form(body));
	}

	public boolean accountsHave(String name) {
		return accounts.containsKey(name);
	}

	public String httpBase() {
		return "http://127.0.0.1:" + httpPort();
	}

	public void stop() {
		http.stop(0);
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						session(s);
					}
				}, "stand-in session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Frames as MessageManager's: [type][seq][count]{[len][bytes]} in, [type][seq][state][len][bytes] out. */
	void session(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				int type = in.readInt();
				int seq = in.readInt();
				String[] args = new String[in.readInt()];
				for (int i = 0; i < args.length; i++) {
					args[i] = MessageManager.readString(in);
				}
				Object[] reply = handle(type, args);
				out.writeInt(type);
				out.writeInt(seq);
				out.writeInt((Integer) reply[0]);
				MessageManager.writeString(out, (String) reply[1]);
				out.flush();
			}
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException e2) {
			}
		}
	}

	/** {state, reply text} for one message. */
	Object[] handle(int type, String[] a) {
		try {
			switch (type) {
			case 1000: // connect: appid, agent, channel, native agent, native channel, sdk version
				return Integer.parseInt(a[a.length - 1]) < MIN_SDK_VERSION ? reply(-21, "{}") : reply(200, "{}");
			case 2000: // server list
				return reply(200, new JSONObject().put("all", new JSONArray().put("1,S1,open").put("2,S2,open"))
						.put("recommend", new JSONArray().put("2,S2,open")).toString());
			case 2001: // one page of the server list: page number first
				String page = a.length > 0 && a[0] != null ? a[0] : "1";
				return reply(200, new JSONObject().put(page, new JSONArray().put(page + "1,S" + page + "1,open")
						.put(page + "2,S" + page + "2,open")).toString());
			case 2010: // guest: appid, agent, channel, deviceid (the guest's user name)
				return login(account(a[3], "isGuest", null), null);
			case 2011: { // third party: appid, agent, channel, uid, token, os/extra, type (none: an account-centre name)
				String key = (a[6] == null ? "" : a[6] + ":") + (a[3] == null || a[3].length() == 0 ? a[4] : a[3]);
				Account acc = account(key, a[6], null);
				List<Account> children = new java.util.ArrayList<Account>();
				for (Account c : accounts.values()) {
					if (c.name.startsWith(key + "#")) { // the child accounts "name#n" come back too
						children.add(c);
					}
				}
				return login(acc, null, children.toArray(new Account[0]));
			}
			case 2012: // code login step 2: appid, agent, channel, mobile, code, attach
				if (a[5] == null || !a[5].equals(attaches.remove(a[3]))) {
					return error(6, "code error");
				}
				Account m = account("mobile:" + a[3], "mobile", Long.toString(random.nextLong() & 0xffffffL));
				return login(m, new JSONObject().put("username", m.name).put("password", m.password));
			case 2013: // register: appid, agent, channel, username, password
				if (accounts.containsKey(a[3])) {
					return error(3, "account exists");
				}
				return login(newAccount(a[3], a[4], "normal"), null);
			case 2014: // account + password: appid, agent, channel, username, password
			case 2015: {
				Account acc = accounts.get(a[3]);
				if (acc == null) {
					return error(type == 2014 ? 5 : 6, "The account does not exist");
				}
				if (!acc.password.equals(a[4])) {
					return error(type == 2014 ? 3 : 5, "pw error");
				}
				return login(acc, null);
			}
			case 2018: { // reset password: appid, agent, channel, phone, code, new password
				Account acc = accounts.get(a[3]);
				if (acc == null || a[4] == null || !a[4].equals(codes.get(a[3]))) {
					return error(6, "code error");
				}
				codes.remove(a[3]);
				acc.password = a[5];
				return reply(200, "{}");
			}
			case 2016: // change password: appid, agent, channel, username, old, new
			case 2017: { // bind: appid, agent, channel, current user, new name, password
				Account acc = accounts.get(a[3]);
				if (acc == null || (type == 2016 ? !acc.password.equals(a[4]) : accounts.containsKey(a[4]))) {
					return error(3, type == 2016 ? "pw error" : "no such account or the name exists");
				}
				if (type == 2017) { // the signed-in account takes the name, and logs in by it too
					acc.name = a[4];
					accounts.put(a[4], acc);
				}
				acc.password = a[5];
				return reply(200, "{}");
			}
			case 2022: { // real name: appid, agent, channel, username, pid, idcard, name
				Account acc = accounts.get(a[3]);
				if (acc == null || a[5] == null || a[6] == null || a[6].length() == 0) {
					return error(504, "real name failed");
				}
				acc.realName = true;
				return reply(200, "{}");
			}
			case 3000: { // pre-order: the game's order fields
				String id = "P" + ids.incrementAndGet();
				orders.put(id, join(a));
				return reply(200, new JSONObject().put("preOrder", id).toString());
			}
			case 3001: { // order: appid, model, agent, channel, preOrder, yuan, extra, pay channel
				String id = "O" + ids.incrementAndGet();
				orders.put(id, join(a));
				return reply(200, httpBase() + "/pay?order=" + id);
			}
			case 4000: { // send a code: appid, agent, channel, model, phone, message it is for
				if (!validPhone(a[4])) {
					return reply(200, new JSONObject().put("code", 1).put("msg", "bad number").toString());
				}
				codes.put(a[4], String.format("%06d", random.nextInt(1000000)));
				return reply(200, new JSONObject().put("code", 0).put("msg", "code sent").toString());
			}
			case 4001: { // check a code: appid, agent, channel, model, phone, code, "", "codeLogin"
				String code = codes.get(a[4]);
				if (code == null || !code.equals(a[5])) {
					return reply(200, new JSONObject().put("code", 1).put("msg", "code error").toString());
				}
				codes.remove(a[4]);
				String attach = Long.toHexString(random.nextLong());
				attaches.put(a[4], attach);
				return reply(200, new JSONObject().put("code", 200).put("attach", attach).put("msg", "ok").toString());
			}
			default:
				return error(404, "unknown message " + type);
			}
		} catch (Exception e) {
			return error(500, String.valueOf(e));
		}
	}

	static boolean validPhone(String s) {
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	Account account(String name, String type, String password) {
		Account acc = accounts.get(name);
		return acc != null ? acc : newAccount(name, password == null ? "" : password, type);
	}

	synchronized Account newAccount(String name, String password, String type) {
		Account acc = new Account();
		acc.name = name;
		acc.password = password;
		acc.type = type;
		acc.uid = "" + ids.incrementAndGet();
		accounts.put(name, acc);
		return acc;
	}

	/** A login reply: {"extra": ..., "tokens": [{uid, token, status 1, isRealNameVerity}]}. */
	Object[] login(Account acc, JSONObject extra, Account... children) throws Exception {
		JSONArray tokens = new JSONArray();
		for (Account c : children.length == 0 ? new Account[] { acc } : concat(acc, children)) {
			String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			sessions.put(token, c.uid);
			tokens.put(new JSONObject().put("uid", c.uid).put("token", token).put("status", 1)
					.put("isRealNameVerity", c.realName).put("aliasName", c == acc ? "" : c.name));
		}
		JSONObject r = new JSONObject().put("extra", extra == null ? new JSONObject().put("type", acc.type) : extra)
				.put("tokens", tokens);
		return reply(200, r.toString());
	}

	static Account[] concat(Account first, Account[] rest) {
		Account[] all = new Account[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	/** An account as the account centre gives it: username, password, authtoken, data. */
	JSONObject caUser(Account acc) throws Exception {
		String token = Long.toHexString(random.nextLong());
		sessions.put(token, acc.uid);
		return new JSONObject().put("username", acc.name).put("password", acc.password).put("authtoken", token)
				.put("data", acc.uid);
	}

	static Object[] reply(int state, String text) {
		return new Object[] { state, text };
	}

	/** An error: state = code, text {"code": code, "msg": {"ret": code, "info": ...}}. */
	static Object[] error(int code, String info) {
		return reply(code, "{\"code\":" + code + ",\"msg\":{\"ret\":" + code + ",\"info\":" + JSONObject.quote(info) + "}}");
	}

	static String join(String[] a) {
		StringBuilder sb = new StringBuilder();
		for (String s : a) {
			sb.append(sb.length() == 0 ? "" : ",").append(s);
		}
		return sb.toString();
	}

	void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		String text = new String(body, StandardCharsets.UTF_8);
		List<String> list = received.get(path);
		if (list == null) {
			received.put(path, list = new CopyOnWriteArrayList<String>());
		}
		list.add(text);
		if (path.startsWith("/patch/")) {
			File f = new File(patchDir, path.substring("/patch/".length()));
			if (!f.isFile() || !f.getCanonicalPath().startsWith(patchDir.getCanonicalPath())) {
				send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, Files.readAllBytes(f.toPath()));
			}
			return;
		}
		String reply;
		try {
			String query = ex.getRequestURI().getRawQuery();
			reply = answer(path, form(query == null ? text : query + "&" + text));
		} catch (Exception e) {
			reply = null;
		}
		if (reply == null) {
			send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			if (reply.startsWith("<html>")) {
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			}
			send(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The reply of an HTTP call, or null (404). */
	String answer(String path, Map<String, String> f) throws Exception {
		if (path.equals("/crash")) { // crash collector: appkey, channel, data = JSON array of records
			if (f.get("appkey") == null || new JSONArray(f.get("data")).length() == 0) {
				return "refused";
			}
			return "success";
		}
		if (path.equals("/google.pay")) { // order server: data = Base64 of the purchase JSON with developerPayload
			JSONObject p = new JSONObject(new String(java.util.Base64.getDecoder().decode(f.get("data")), StandardCharsets.UTF_8));
			if (p.optString("orderId").length() == 0 || p.optString("developerPayload").length() == 0) {
				return "refused";
			}
			orders.put(p.getString("orderId"), p.getString("developerPayload"));
			return "success";
		}
		if (path.equals("/httplogin")) { // token = Base64(session token), csign = MD5(token + signKey), v
			String token = new String(java.util.Base64.getDecoder().decode(f.get("token")), StandardCharsets.UTF_8);
			String uid = sessions.get(token);
			if (uid == null || !md5(token + signKey).equals(f.get("csign"))) {
				return new JSONObject().put("ret", 403).toString();
			}
			return new JSONObject().put("ret", 200).put("uid", uid).put("v", f.get("v")).toString();
		}
		if (path.equals("/getPhoneCode")) { // account centre: a code to a valid number or address
			String to = f.get("mobile");
			if (!validPhone(to) && (to == null || !to.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"))) {
				return new JSONObject().put("code", "1").put("msg", "号码无效").toString();
			}
			codes.put(to, String.format("%06d", random.nextInt(1000000)));
			return new JSONObject().put("code", "0").put("msg", "验证码已发送").toString();
		}
		if (path.equals("/phoneRegister")) { // mobile, code: the account is the number, its password made here
			String to = f.get("mobile");
			if (to == null || f.get("code") == null || !f.get("code").equals(codes.get(to))) {
				return new JSONObject().put("ret", 400).put("msg", "验证码错误").toString();
			}
			if (accounts.containsKey(to)) {
				return new JSONObject().put("ret", 3).put("msg", "账号已存在").toString();
			}
			codes.remove(to);
			Account acc = newAccount(to, Long.toHexString(random.nextLong()).substring(0, 8), "mobile");
			return new JSONObject().put("ret", 200).put("msg", caUser(acc)).toString();
		}
		if (path.equals("/login") || path.equals("/guestLogin")) { // username, password; or a new guest
			Account acc = path.equals("/login") ? accounts.get(f.get("username"))
					: newAccount("g" + ids.incrementAndGet(), Long.toHexString(random.nextLong()).substring(0, 8), "isGuest");
			if (acc == null || !acc.password.equals(path.equals("/login") ? f.get("password") : acc.password)) {
				return new JSONObject().put("ret", 401).put("msg", "pw error").toString();
			}
			return caUser(acc).put("ret", "200").toString();
		}
		if (path.equals("/track") || path.equals("/devicesyn")) {
			return new JSONObject().put("ret", 200).put("received", received.get(path).size()).toString();
		}
		if (path.matches("/(pay|notice|faq|usercenter|indentify)")) { // the pages the SDK opens: what was asked
			return "<html><body><h1>" + path.substring(1) + "</h1><p>" + f + "</p></body></html>";
		}
		return null;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static Map<String, String> form(String body) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : body.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		return m;
	}

	static void send(HttpExchange ex, int status, byte[] data) throws IOException {
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
