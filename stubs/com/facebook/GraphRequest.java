/* Stand-in for the Facebook SDK (com.facebook.*): the sign-in service cannot be had here. Login reports cancel unless a test sets AccessToken.setCurrentAccessToken first; app events are recorded in AppEventsLogger.events. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final GraphJSONObjectCallback callback;
	private Bundle parameters;

	GraphRequest(GraphJSONObjectCallback callback) {
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** The Graph service cannot be reached: the request fails (no object). */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(null, new GraphResponse());
			}
		});
	}
}
