package com.zenravio.sdk.domain;

/**
 * A login the account centre answered over HTTP: its fields as key, value, ... and the user name.
 */
public class LogincallBack {
	private String userId;
	private Object[] argsArr;

	public LogincallBack(String userId, Object[] argsArr) {
		this.userId = userId;
		this.argsArr = argsArr;
	}

	public String getUserId() {
		return userId;
	}

	public Object[] getArgsArr() {
		return argsArr;
	}
}
