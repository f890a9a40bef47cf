package com.zenravio.sdk.ui;

import android.os.Bundle;

import com.zenravio.sdk.manage.NPCSdkManager;

/**
 * Changes the password of the logged-in normal account (account server message 2016: appid,
 * agent, channel, user name, old password, new password).
 */
public class ModPwdActivity extends FormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the old password is hidden like the new one
		edit1.setInputType(edit2.getInputType());
	}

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
