/*
 * NPCSdkManager.logout calls logoutSuccess with code 0 and null msg and data.
 */
package com.zenravio.sdk.listener;

public interface OnLogoutListener {
	void logoutSuccess(int code, String msg, String data);

	void logoutError(int code, String msg, String data);
}
