/*
 * Collects a phone number for SMS login and hands it to the activity's shared SendVerification
 * screen. A valid number is stored on that screen, the screen is shown, and a first code is
 * requested at once; the back icon pops the view instead.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.RegUtil;
import com.zenravio.sdk.utils.ToastUtil;

/**
 * SMS login, step 0: the phone number. Sends the first code and opens the code screen.
 */
public class PhoneLoginView extends PhoneView implements View.OnClickListener {
	LoginActivity loginActivity;
	ViewManager manager;
	EditText editPhone;

	public PhoneLoginView(Context context) {
		super(context);
		init();
	}

	public PhoneLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// The context must be a LoginActivity, which owns the SendVerification screen this view
		// reuses.
		loginActivity = (LoginActivity) getContext();
		manager = ViewManager.getInstance(loginActivity);
		LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_phone_login, this);
		editPhone = (EditText) findViewById(R.id.editText_phone_num);
		findViewById(R.id.button_phone_next).setOnClickListener(this);
		findViewById(R.id.image_phone_back).setOnClickListener(this);
	}

	@Override
	public String getPhone() {
		// Trimmed, so a number typed with spaces around it can still match the mobile pattern.
		return editPhone.getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_phone_back) {
			manager.popView();
			return;
		}
		String phone = getPhone();
		if (!RegUtil.pattern_mobile(phone)) {
			ToastUtil.show(getContext(), CAConstants.getString(getContext(), "sdk_tip_mReg_phone", "string"),
					Toast.LENGTH_SHORT);
			return;
		}
		SendVerification send = loginActivity.getSendVerification();
		// Set before showing and resending, so the code request goes to the number just validated.
		send.setNowPhone(phone);
		manager.showView(send);
		// the resend below restarts the countdown that showing the view started
		send.handler.removeCallbacks(send.runnable);
		send.resendVerifyCode(v);
	}
}
