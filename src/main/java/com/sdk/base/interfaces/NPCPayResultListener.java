package com.sdk.base.interfaces;

public interface NPCPayResultListener {
	/** code 0 = paid, 1 = failed, 2 = cancelled. */
	void onPayResult(int code, String msg);
}
