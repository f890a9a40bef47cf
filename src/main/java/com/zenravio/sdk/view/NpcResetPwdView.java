/*
 * Drives a password reset over the socket message layer in two requests from one click handler.
 * The get-code link and the reset button both need a valid mobile number and refresh
 * Http_CA.params from the SDK's stored args. Each then sends a message whose number and payload
 * depend on the clicked view. One callback serves both requests and branches on the returned task
 * number: a 200 for 2018 returns to the login view, a 200 for any other task only reports the code
 * as sent, and failures go to the activity's error handler.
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
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.RegUtil;
import com.zenravio.sdk.utils.ToastUtil;

import platform.network.MessageCallback;
import platform.network.MessageManager;

/**
 * Resets the password of a phone account: a code sent to the phone (socket 4000 for message 2018),
 * then 2018 {appid, agent, channel, phone, code, new password}; the login view follows.
 */
public class NpcResetPwdView extends FrameLayout implements View.OnClickListener {
	LoginActivity loginActivity;
	ViewManager manager;
	EditText editPhone;
	EditText editCode;
	EditText editPwd;

	public NpcResetPwdView(Context context) {
		super(context);
		init();
	}

	public NpcResetPwdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// The context must be a LoginActivity, since the view later calls its login view and error
		// handler.
		loginActivity = (LoginActivity) getContext();
		manager = ViewManager.getInstance(loginActivity);
		LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_reset_pwd, this);
		editPhone = (EditText) findViewById(R.id.editText_reset_phone);
		editCode = (EditText) findViewById(R.id.editText_reset_code);
		editPwd = (EditText) findViewById(R.id.editText_reset_pwd);
		findViewById(R.id.text_reset_getcode).setOnClickListener(this);
		findViewById(R.id.button_reset).setOnClickListener(this);
		findViewById(R.id.image_reset_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_reset_back) {
			manager.popView();
			return;
		}
		final String phone = editPhone.getText().toString().trim();
		if (!RegUtil.pattern_mobile(phone)) {
			ToastUtil.show(getContext(), CAConstants.getString(getContext(), "sdk_tip_mReg_phone", "string"),
					Toast.LENGTH_SHORT);
			return;
		}
		// Runs before each send so that the appid, agent and channel read below come from the
		// current args.
		Http_CA.initparams((String[]) NPCSdkManager.getInstance().stackMap.get("args"));
		Object[] data;
		int message;
		if (v.getId() == R.id.text_reset_getcode) {
			message = 4000;
			// The trailing 2018 tells the code request which message the code is meant for.
			data = new Object[] { Http_CA.params.get("appid"), Http_CA.params.get("agent"),
					Http_CA.params.get("channel"), Http_CA.params.get("model"), phone, 2018 };
		} else {
			String pwd = editPwd.getText().toString().trim();
			// Only the password length is checked here; the code field is sent as typed, even when
			// empty.
			if (pwd.length() < 6) {
				ToastUtil.show(getContext(), "请输入至少6位的新密码", Toast.LENGTH_SHORT);
				return;
			}
			message = 2018;
			data = new Object[] { Http_CA.params.get("appid"), Http_CA.params.get("agent"),
					Http_CA.params.get("channel"), phone, editCode.getText().toString().trim(), pwd };
		}
		MessageManager.getInstance().waitMessage(message, data, new MessageCallback() {
			@Override
			public void operate(int task, int code, Object reply) {
				if (code == 200 && task == 2018) {
					ToastUtil.show(getContext(), "密码已重置，请登录", Toast.LENGTH_SHORT);
					manager.showView(loginActivity.getLoginView());
				} else if (code == 200) {
					ToastUtil.show(getContext(), "验证码已发送", Toast.LENGTH_SHORT);
				} else {
					// A -20 restarts the socket, and the failure is still passed on to dealError
					// afterwards.
					if (code == -20) {
						MessageManager.getInstance().restatSocket();
					}
					loginActivity.dealError(task, code, (String) reply);
				}
			}
		});
	}
}
