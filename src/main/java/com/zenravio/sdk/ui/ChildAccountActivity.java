package com.zenravio.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ng4.g4lib.R;
import com.zenravio.sdk.view.NpcChildAccountView;

/**
 * Lets the user pick one of several accounts a login returned ("token": the tokens JSON array);
 * answers like LoginActivity's socket login (LOGIN_SUCCESS_SOCKET with token, extra, user).
 */
public class ChildAccountActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.npc_sdk_activity_child_account);
		NpcChildAccountView view = (NpcChildAccountView) findViewById(R.id.view_child_account);
		view.initAccountList(getIntent().getStringExtra("token"));
	}

	public void loginSuccessFromChildAccount(String tokenArrayJson) {
		Intent intent = new Intent();
		intent.putExtra("token", tokenArrayJson);
		intent.putExtra("extra", getIntent().getStringExtra("extra"));
		intent.putExtra("user", getIntent().getSerializableExtra("user"));
		setResult(LoginActivity.LOGIN_SUCCESS_SOCKET, intent);
		finish();
	}
}
