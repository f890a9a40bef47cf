/*
 * Posts the device's model, system version and device id, plus the values given to init, as JSON
 * to the data-tracking URL, on a new thread for each call. enterSubmit adds the server and role
 * ids. The reply is kept flattened for getData.
 */
package platform.syndata;

import android.app.Activity;
import android.os.Build;

import com.zenravio.sdk.caui.HttpsHandler;
import com.zenravio.sdk.moudles.CAConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import platform.Platform;

/**
 * Sends the device's information (and, on submit, the server and role) to the data-tracking
 * server; getData() gives what the server answered last, as key, value, ... Strings.
 */
public class DeviceInfoSyn {
	public static Activity activity;
	public static String URL_syn = "/devicesyn";
	private static DeviceInfoSyn instance;

	String agent;
	String channel;
	String caid;
	/**
	 * Each reply replaces the whole array, and volatile makes the new array visible to other
	 * threads; it keeps the last good reply when a send fails.
	 */
	volatile Object[] data = new Object[0];

	public static synchronized DeviceInfoSyn getInstance() {
		if (instance == null) {
			instance = new DeviceInfoSyn();
		}
		return instance;
	}

	public void init(String agent, String channel, String caid) {
		this.agent = agent;
		this.channel = channel;
		this.caid = caid;
		send(null, null);
	}

	/** Sends again (a new session), once init has run. */
	public void restart() {
		// caid stays null until init sets it, so nothing is sent before init.
		if (caid != null) {
			send(null, null);
		}
	}

	public void enterSubmit(String serverId, String roleId) {
		send(serverId, roleId);
	}

	public Object[] getData() {
		return data;
	}

	private void send(final String serverId, final String roleId) {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("agent", agent).put("channel", channel).put("caid", caid);
					json.put("model", Build.MODEL).put("sysversion", Build.VERSION.RELEASE);
					json.put("devid", Platform.deviceInfo.get("devid"));
					if (serverId != null) {
						json.put("serverid", serverId).put("roleid", roleId);
					}
					String reply = HttpsHandler.reportJson(CAConstants.url(URL_syn), json.toString(), 5000);
					JSONObject r = new JSONObject(reply);
					// Flattens {"a":1,"b":"x"} to {"a","1","b","x"}, taking every value as its
					// optString text.
					List<Object> list = new ArrayList<Object>();
					Iterator<String> keys = r.keys();
					while (keys.hasNext()) {
						String k = keys.next();
						list.add(k);
						list.add(r.optString(k));
					}
					data = list.toArray();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
