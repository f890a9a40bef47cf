/*
 * A login panel for account and password inside LoginActivity, which also opens the other login
 * panels. init casts the context to LoginActivity and takes that activity's ViewManager. The login
 * button checks that both fields are filled and passes them to
 * NpcUserNameRegisterView.accountMessage as message 2014. Each link asks the activity for a panel
 * and pushes it onto the ViewManager, and the back image pops the top panel.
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
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.ToastUtil;

/**
 * Account + password login (socket 2014), with links to user-name and phone registration, password
 * reset and phone login.
 */
public class NpcLoginView extends FrameLayout implements View.OnClickListener {
	LoginActivity loginActivity;
	ViewManager manager;
	EditText editUser;
	EditText editPwd;

	public NpcLoginView(Context context) {
		super(context);
		init();
	}

	public NpcLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// Throws ClassCastException when the view's context is not a LoginActivity.
		loginActivity = (LoginActivity) getContext();
		manager = ViewManager.getInstance(loginActivity);
		// Inflating with this view as root adds the layout under this FrameLayout, so the
		// findViewById calls below find those views.
		LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_login, this);
		editUser = (EditText) findViewById(R.id.editText_login_user);
		editPwd = (EditText) findViewById(R.id.editText_login_pwd);
		findViewById(R.id.button_login).setOnClickListener(this);
		findViewById(R.id.text_login_register).setOnClickListener(this);
		findViewById(R.id.text_login_phone).setOnClickListener(this);
		findViewById(R.id.image_login_back).setOnClickListener(this);
		findViewById(R.id.text_login_mobile_register).setOnClickListener(this);
		findViewById(R.id.text_login_reset).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_login) {
			String user = editUser.getText().toString().trim();
			String pwd = editPwd.getText().toString().trim();
			// Only empty fields are refused here, with no length rule for the password.
			if (user.length() == 0 || pwd.length() == 0) {
				ToastUtil.show(getContext(), "请输入账号和密码", Toast.LENGTH_SHORT);
				return;
			}
			NpcUserNameRegisterView.accountMessage(loginActivity, 2014, user, pwd);
		} else if (id == R.id.text_login_register) {
			manager.showView(loginActivity.getUserNameRegisterView());
		} else if (id == R.id.text_login_phone) {
			manager.showView(loginActivity.getPhoneView());
		} else if (id == R.id.text_login_mobile_register) {
			manager.showView(loginActivity.getPhoneRegisterView());
		} else if (id == R.id.text_login_reset) {
			manager.showView(loginActivity.getResetPasswordView());
		} else if (id == R.id.image_login_back) {
			manager.popView();
		}
	}
}
