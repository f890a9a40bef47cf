/*
 * Base for two-field forms that each send one account-server message and close on success. A
 * subclass gives the message id and six texts: the title, two hints, the input error, the success
 * toast and the failure prefix. onCreate builds the form, and onClick checks the fields, sends the
 * message and calls onSuccess when it gets code 200.
 */
package com.zenravio.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ng4.g4lib.R;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.utils.ToastUtil;

import platform.network.MessageCallback;
import platform.network.MessageManager;

/**
 * A two-field account form sent as one account-server message: {appid, agent, channel, user name,
 * field 1, field 2}, with appid, agent and channel from the "params" extra (the script's args).
 */
public abstract class FormActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate; subclasses may change them after super.onCreate and read them in onSuccess.
	 */
	EditText edit1;
	EditText edit2;

	abstract int message();

	abstract String[] texts();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.npc_sdk_activity_form);
		// texts() needs at least six entries: indexes 0 to 2 are used here and 3 to 5 in onClick.
		String[] t = texts();
		((TextView) findViewById(R.id.text_form_title)).setText(t[0]);
		edit1 = (EditText) findViewById(R.id.editText_form_1);
		edit2 = (EditText) findViewById(R.id.editText_form_2);
		edit1.setHint(t[1]);
		edit2.setHint(t[2]);
		findViewById(R.id.button_form_submit).setOnClickListener(this);
		findViewById(R.id.image_form_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_form_close) {
			finish();
			return;
		}
		String a = edit1.getText().toString().trim();
		String b = edit2.getText().toString().trim();
		// Field 2 must have at least six characters after trimming, so "abc12" is refused.
		if (a.length() == 0 || b.length() < 6) {
			ToastUtil.show(this, texts()[3], Toast.LENGTH_SHORT);
			return;
		}
		Object[] params = (Object[]) getIntent().getSerializableExtra("params");
		Object[] user = NPCSdkManager.getInstance().loginedUserData.user;
		// With no logged-in user the user name slot is sent as null.
		Object[] data = { arg(params, 0), arg(params, 1), arg(params, 2), user == null ? null : user[1], a, b };
		MessageManager.getInstance().waitMessage(message(), data, new MessageCallback() {
			@Override
			public void operate(int task, int code, Object reply) {
				// 200 means success; code -20 also restarts the socket before the failure toast,
				// which adds the code to texts()[5].
				if (code == 200) {
					onSuccess();
					// ToastUtil posts to the main looper, so the toast shows even when this
					// callback runs off the main thread.
					ToastUtil.show(FormActivity.this, texts()[4], Toast.LENGTH_SHORT);
					finish();
				} else {
					if (code == -20) {
						MessageManager.getInstance().restatSocket();
					}
					ToastUtil.show(FormActivity.this, texts()[5] + code, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * Hook that runs on success before the toast; it does nothing by default.
	 */
	void onSuccess() {
	}

	/**
	 * Gives null when the params array is missing or too short for the index.
	 */
	static Object arg(Object[] params, int i) {
		return params != null && params.length > i ? params[i] : null;
	}
}
