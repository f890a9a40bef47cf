/* Stand-in for the Facebook SDK (com.facebook.*): the sign-in service cannot be had here. Login reports cancel unless a test sets AccessToken.setCurrentAccessToken first; app events are recorded in AppEventsLogger.events. */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	private static Context context;

	public static void sdkInitialize(Context c) {
		if (c != null) {
			context = c;
		}
	}

	public static Context getApplicationContext() {
		return context;
	}

	public static void setIsDebugEnabled(boolean enabled) {

	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
