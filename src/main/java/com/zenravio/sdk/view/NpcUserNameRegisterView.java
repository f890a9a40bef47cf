/*
 * Registers an account from a user name and password, and shares its send-and-login step through
 * the static accountMessage. The click handler checks the fields, then hands them to
 * accountMessage with message 2013. accountMessage refreshes Http_CA.params, sends the request
 * and, on success, records the account and completes the login in the activity.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.ToastUtil;

import platform.network.MessageCallback;
import platform.network.MessageManager;

/**
 * Registers a user name and password (socket 2013: appid, agent, channel, username, password) and
 * logs the new account in.
 */
public class NpcUserNameRegisterView extends FrameLayout implements View.OnClickListener {
	LoginActivity loginActivity;
	ViewManager manager;
	EditText editUser;
	EditText editPwd;

	public NpcUserNameRegisterView(Context context) {
		super(context);
		init();
	}

	public NpcUserNameRegisterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// Needs a LoginActivity context, because the cast fails for any other.
		loginActivity = (LoginActivity) getContext();
		manager = ViewManager.getInstance(loginActivity);
		LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_username_register, this);
		editUser = (EditText) findViewById(R.id.editText_ureg_user);
		editPwd = (EditText) findViewById(R.id.editText_ureg_pwd);
		findViewById(R.id.button_ureg).setOnClickListener(this);
		findViewById(R.id.image_ureg_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_ureg_back) {
			manager.popView();
			return;
		}
		String user = editUser.getText().toString().trim();
		String pwd = editPwd.getText().toString().trim();
		// Both fields are trimmed first, so a password made only of spaces counts as empty; the
		// user name needs one character and the password six.
		if (user.length() == 0 || pwd.length() < 6) {
			ToastUtil.show(getContext(), "请输入账号和至少6位的密码", Toast.LENGTH_SHORT);
			return;
		}
		accountMessage(loginActivity, 2013, user, pwd);
	}

	/**
	 * Sends {appid, agent, channel, user, password} as the message (2013 register, 2014 login);
	 * a 200 logs the account in as a normal one and saves it.
	 */
	static void accountMessage(final LoginActivity loginActivity, int message, final String user, final String pwd) {
		// Refreshed on every call so the first three payload items match the current args.
		Http_CA.initparams((String[]) NPCSdkManager.getInstance().stackMap.get("args"));
		String[] data = new String[] { Http_CA.params.get("appid"), Http_CA.params.get("agent"),
				Http_CA.params.get("channel"), user, pwd };
		MessageManager.getInstance().waitMessage(message, data, new MessageCallback() {
			@Override
			public void operate(int task, int code, Object reply) {
				if (code == 200) {
					// The account is recorded before the login callback runs, with the password
					// exactly as it was sent.
					NPCSdkManager.getInstance().addAccountRecord(user, pwd);
					loginActivity.loginSuccessSocket(new Object[] { false, user, pwd, "normal" }, (String) reply);
				} else {
					// On -20 the socket is restarted, and dealError still receives the failure.
					if (code == -20) {
						MessageManager.getInstance().restatSocket();
					}
					loginActivity.dealError(task, code, (String) reply);
				}
			}
		});
	}
}
