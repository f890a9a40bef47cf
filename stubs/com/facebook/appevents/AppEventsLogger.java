/* Stand-in for the Facebook SDK (com.facebook.*): the sign-in service cannot be had here. Login reports cancel unless a test sets AccessToken.setCurrentAccessToken first; app events are recorded in AppEventsLogger.events. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
	/** Every event logged, in order: its name and, for a purchase, ":" and the amount. */
	public static final List<String> events = new CopyOnWriteArrayList<String>();

	public static void activateApp(Application application) {
		events.add("activateApp");
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String name) {
		events.add(name);
	}

	public void logEvent(String name, Bundle params) {
		events.add(name);
	}

	public void logEvent(String name, double value, Bundle params) {
		events.add(name + ":" + value);
	}
}
