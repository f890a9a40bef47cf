/* Stand-in for the Facebook SDK (com.facebook.*): the sign-in service cannot be had here. Login reports cancel unless a test sets AccessToken.setCurrentAccessToken first; app events are recorded in AppEventsLogger.events. */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class LoginButton extends Button {
	private String[] permissions = {};

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setReadPermissions(String... permissions) {
		this.permissions = permissions;
	}

	/** A click logs in through LoginManager, answering this callback. */
	public void registerCallback(final CallbackManager manager, final FacebookCallback<LoginResult> callback) {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginManager.getInstance().registerCallback(manager, callback);
				LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList(permissions));
			}
		});
	}
}
