/*
 * Builds a JSON event with bizType, agent, channel, deviceid and the current time, adds the
 * event's own fields, and posts it from a new thread per event.
 */
package com.zenravio.sdk.caui;

import android.content.Context;

import com.zenravio.sdk.moudles.CAConstants;

import org.json.JSONObject;

/**
 * The SDK's own analytics: each event is posted as JSON to the tracking URL on a worker thread.
 */
public class DataTracking {

	/** keyValues: extra fields as key, value, ... (may be null). */
	public static void data_common(Context context, boolean isEnd, String bizType, String agent, String channel,
			String deviceid, Object[] keyValues) {
		try {
			JSONObject json = base(bizType, agent, channel, deviceid);
			json.put("isEnd", isEnd);
			if (keyValues != null) {
				// Fields are read in pairs; an odd trailing key is dropped, and keys and values
				// become text, so null becomes "null".
				for (int i = 0; i + 1 < keyValues.length; i += 2) {
					json.put(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
				}
			}
			send(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void data_register(Context context, String agent, String channel, String deviceid,
			String username) {
		try {
			JSONObject json = base("register", agent, channel, deviceid);
			json.put("username", username);
			send(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static JSONObject base(String bizType, String agent, String channel, String deviceid) throws Exception {
		JSONObject json = new JSONObject();
		json.put("bizType", bizType);
		json.put("agent", agent);
		json.put("channel", channel);
		json.put("deviceid", deviceid);
		// Milliseconds since the epoch when the event is built, not when it is sent.
		json.put("time", System.currentTimeMillis());
		return json;
	}

	private static void send(final JSONObject json) {
		// The caller never waits and never learns whether the post succeeded.
		new Thread(new Runnable() {
			public void run() {
				HttpsHandler.reportJson(CAConstants.url(CAConstants.URL_tracking), json.toString(), 5000);
			}
		}).start();
	}
}
