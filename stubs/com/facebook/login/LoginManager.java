/* Stand-in for the Facebook SDK (com.facebook.*): the sign-in service cannot be had here. Login reports cancel unless a test sets AccessToken.setCurrentAccessToken first; app events are recorded in AppEventsLogger.events. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void setLoginBehavior(LoginBehavior behavior) {
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		answer(callback);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	/** Success with the current token when one is set, else cancel; on the main looper. */
	static void answer(final FacebookCallback<LoginResult> cb) {
		if (cb == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AccessToken token = AccessToken.getCurrentAccessToken();
				if (token == null || token.isExpired()) {
					cb.onCancel();
				} else {
					cb.onSuccess(new LoginResult(token));
				}
			}
		});
	}
}
