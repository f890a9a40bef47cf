package com.sdk.base.model;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * A logged-in user: uid and token, plus all the fields the login gave, as key, value, ... Strings.
 */
public class NPCUser {
	private String uid;
	private String token;
	private String extra;
	private String type;
	private Object[] allParams;

	public NPCUser(String uid, String token) {
		this.uid = uid;
		this.token = token;
		this.allParams = new Object[] { "uid", uid, "token", token };
	}

	public NPCUser(String uid, String token, String extra, String type) {
		this(uid, token);
		this.extra = extra;
		this.type = type;
	}

	/** {k1, v1, k2, v2, ...} with every value as text. */
	public static Object[] jsonToArr(JSONObject json) {
		Object[] arr = new Object[json.length() * 2];
		int i = 0;
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			arr[i++] = key;
			arr[i++] = String.valueOf(json.opt(key));
		}
		return arr;
	}

	public void setAllParams(Object[] params) {
		this.allParams = params;
	}

	public Object[] getAllParams() {
		return allParams;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}

	public String getExtra() {
		return extra;
	}

	public String getType() {
		return type;
	}
}
