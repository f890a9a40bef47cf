/*
 * The pay screen's outcome for pay listeners: its result code and a message.
 */
package com.zenravio.sdk.domain;

public class PaycallBack {
	public int code;
	public String msg;

	public PaycallBack(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
}
