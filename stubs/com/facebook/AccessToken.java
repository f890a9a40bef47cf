/* Stand-in for the Facebook SDK (com.facebook.*): the sign-in service cannot be had here. Login reports cancel unless a test sets AccessToken.setCurrentAccessToken first; app events are recorded in AppEventsLogger.events. */
package com.facebook;

public class AccessToken {
	private static AccessToken current;
	private final String token;
	private final String userId;

	public AccessToken(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	/** A test's own call: the signed-in user that the next login reports. */
	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		return false;
	}
}
