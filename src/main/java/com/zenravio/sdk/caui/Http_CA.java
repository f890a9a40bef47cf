package com.zenravio.sdk.caui;

import android.content.Context;
import android.os.Build;

import com.zenravio.sdk.moudles.CAConstants;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The account centre's HTTP calls (form POST, JSON reply). Called on worker threads.
 */
public class Http_CA {
	public static Map<String, String> params = new HashMap<String, String>();
	public static String LoginType;

	/** params from CAParam.getParamArr()'s key, value, ... array, plus the device model. */
	public static void initparams(String[] args) {
		Map<String, String> map = new HashMap<String, String>();
		if (args != null) {
			for (int i = 0; i + 1 < args.length; i += 2) {
				map.put(args[i], args[i + 1]);
			}
		}
		if (map.get("model") == null) {
			map.put("model", Build.MODEL);
		}
		params = map;
	}

	public static void initparams(String[] args, String... keyValues) {
		initparams(args);
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
	}

	/** The reply text, or null when the server could not be reached. */
	public static String http_mobileRegister(Context context, String url, String mobile, String code) {
		return post(url, "mobile", mobile, "code", code);
	}

	/** {code: "0" when sent, msg}, or null. */
	public static Map<String, String> http_getPhoneCode(Context context, String url, String mobile) {
		return toMap(post(url, "mobile", mobile));
	}

	/** Logs in with params' username and password: {ret, username, password, authtoken, data}, or null. */
	public static Map<String, String> http_login(Context context) {
		return toMap(post(CAConstants.URL_login, "username", params.get("username"), "password",
				params.get("password")));
	}

	/** Makes a new guest account: {ret, username, password, authtoken, data}, or null. */
	public static Map<String, String> http_gusetLogin(Context context) {
		return toMap(post(CAConstants.URL_guestLogin));
	}

	private static String post(String url, String... keyValues) {
		StringBuilder body = new StringBuilder();
		try {
			Map<String, String> all = new HashMap<String, String>(params);
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				all.put(keyValues[i], keyValues[i + 1]);
			}
			for (Map.Entry<String, String> e : all.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			return null;
		}
		String reply = HttpsHandler.post(CAConstants.url(url), body.toString(), 10000);
		return reply == null || reply.length() == 0 ? null : reply;
	}

	private static Map<String, String> toMap(String reply) {
		if (reply == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(reply);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, json.optString(key));
			}
		} catch (Exception e) {
			return null;
		}
		if (!map.containsKey("ret") && !map.containsKey("code")) {
			map.put("ret", "-1");
		}
		return map;
	}
}
