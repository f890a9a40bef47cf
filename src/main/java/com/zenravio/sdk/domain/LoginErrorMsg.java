/*
 * A login failure handed to login listeners: a result code and its message.
 */
package com.zenravio.sdk.domain;

public class LoginErrorMsg {
	public int code;
	public String msg;

	public LoginErrorMsg(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
}
