package npc.sdk.crasher;

import android.content.Context;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;

/**
 * Starts crash reporting: keeps the app key, channel and device values, installs the uncaught
 * exception handler and uploads what earlier runs stored.
 */
public class CrashReporterApi {

	/** deviceKeyValues: key, value, ... shown as the report's user info. */
	public static void init(Context context, String appKey, String channel, String host, boolean console,
			String[] deviceKeyValues) {
		GlobalValue g = GlobalValue.getInstance();
		g.context = context.getApplicationContext();
		g.appkey = appKey;
		g.channel = channel;
		g.c = console;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; deviceKeyValues != null && i + 1 < deviceKeyValues.length; i += 2) {
			sb.append(deviceKeyValues[i]).append('=').append(deviceKeyValues[i + 1]).append(';');
		}
		g.userinfo = sb.toString();
		NetConfig.setProtocol(host);
		CrashExceptionHandler.install();
		new Thread(new Runnable() {
			public void run() {
				upload();
			}
		}).start();
	}

	/**
	 * Posts every stored record (appkey, channel, data = JSON array); a reply holding "success"
	 * empties the store, any other answer counts one more try on each record.
	 */
	public static synchronized boolean upload() {
		GlobalValue g = GlobalValue.getInstance();
		String url = NetConfig.getUrl();
		if (g.context == null || url == null) {
			return false;
		}
		CrashDB db = new CrashDB(g.context);
		List<Record> records = db.getAll();
		if (records.isEmpty()) {
			return true;
		}
		try {
			JSONArray arr = new JSONArray();
			for (Record r : records) {
				arr.put(r.toJson());
			}
			String body = "appkey=" + URLEncoder.encode(String.valueOf(g.appkey), "UTF-8") + "&channel="
					+ URLEncoder.encode(String.valueOf(g.channel), "UTF-8") + "&data="
					+ URLEncoder.encode(arr.toString(), "UTF-8");
			String reply = HttpHandler.report(url, body, g.appkey, 10000);
			if (reply != null && reply.contains("success")) {
				db.clearAndReset();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.incrUploadNumOfAll();
		return false;
	}
}
