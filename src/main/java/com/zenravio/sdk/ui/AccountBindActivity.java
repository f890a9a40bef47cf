package com.zenravio.sdk.ui;

import com.zenravio.sdk.manage.NPCSdkManager;

/**
 * Binds the logged-in (guest or third-party) account to a user name and password (account server
 * message 2017: appid, agent, channel, current user, new user name, password).
 */
public class AccountBindActivity extends FormActivity {

	@Override
	int message() {
		return 2017;
	}

	@Override
	String[] texts() {
		return new String[] { "绑定账号", "账号", "密码", "请输入账号和至少6位的密码", "绑定成功", "绑定失败，错误代码:" };
	}

	@Override
	void onSuccess() {
		NPCSdkManager.getInstance().addAccountRecord(edit1.getText().toString().trim(),
				edit2.getText().toString().trim());
	}
}
