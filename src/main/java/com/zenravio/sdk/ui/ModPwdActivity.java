package com.zenravio.sdk.ui;

import com.zenravio.sdk.manage.NPCSdkManager;

/**
 * Changes the password of the logged-in normal account (account server message 2016: appid,
 * agent, channel, user name, old password, new password).
 */
public class ModPwdActivity extends FormActivity {

	@Override
	int message() {
		return 2016;
	}

	@Override
	String[] texts() {
		return new String[] { "修改密码", "原密码", "新密码", "请输入原密码和至少6位的新密码", "密码修改成功", "密码修改失败，错误代码:" };
	}

	@Override
	void onSuccess() {
		Object[] user = NPCSdkManager.getInstance().loginedUserData.user;
		user[2] = edit2.getText().toString().trim();
		NPCSdkManager.getInstance().addAccountRecord((String) user[1], (String) user[2]);
	}
}
