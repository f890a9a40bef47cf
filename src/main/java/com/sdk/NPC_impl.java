/*
 * Connects NPCSdkManager to the SdkInterface contract. Initialize registers the login, logout and
 * pay listeners on the manager singleton and then starts it, so later results flow back through
 * userListener or the pending pay listener. login builds a CAParam from Platform's current args
 * plus the device id. pay keeps its listener in a field until PayEnd hands it one result. exit
 * always takes the path where the SDK has no exit screen of its own.
 */
package com.sdk;

import android.content.Intent;

import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SimpleSdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCUser;
import com.zenravio.sdk.caui.CAParam;
import com.zenravio.sdk.caui.Callback;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.domain.LogincallBack;
import com.zenravio.sdk.domain.PaycallBack;
import com.zenravio.sdk.listener.OnLoginListener;
import com.zenravio.sdk.listener.OnLogoutListener;
import com.zenravio.sdk.listener.OnPayListener;
import com.zenravio.sdk.manage.NPCSdkManager;

/**
 * The house SDK (agent 500): login and pay through NPCSdkManager's own screens, results reported
 * to Platform's user listener.
 */
public class NPC_impl extends SimpleSdkInterface {
	/**
	 * Pending pay listener: PayEnd takes it and clears it, so one order gets one result; a second
	 * pay before the first ends replaces it.
	 */
	NPCPayResultListener payResultListener;

	OnLoginListener loginListener = new OnLoginListener() {
		public void loginSuccess(LogincallBack back) {
			// The token is null; the login's full field list from getArgsArr then replaces the
			// default uid/token pairs.
			NPCUser user = new NPCUser(back.getUserId(), null);
			user.setAllParams(back.getArgsArr());
			userListener.onLoginSuccess(user, null);
		}

		public void loginError(LoginErrorMsg msg) {
			userListener.onLoginFailed(msg.msg, null);
		}

		public void onLoginSuccessSocket(NPCUser user, Object data) {
			userListener.onLoginSuccessSocket(user, data);
		}
	};

	OnLogoutListener logoutListener = new OnLogoutListener() {
		public void logoutSuccess(int code, String msg, String data) {
			userListener.onLogout(null);
		}

		// Logout failures are not passed on to userListener.
		public void logoutError(int code, String msg, String data) {
		}
	};

	OnPayListener payListener = new OnPayListener() {
		public void PayEnd(PaycallBack back) {
			// Read and cleared before the call, so a new pay started from inside onPayResult keeps
			// its own listener.
			NPCPayResultListener l = payResultListener;
			payResultListener = null;
			if (l != null) {
				// RESULT_OK maps to 0 (paid); every other code maps to 2 (cancelled), so 1 is
				// never sent from here.
				l.onPayResult(back.code == android.app.Activity.RESULT_OK ? 0 : 2, back.msg);
			}
		}
	};

	@Override
	public void onCreate() {
		NPCSdkManager.getInstance().onCreate(activity);
	}

	@Override
	public void Initialize(boolean develop, boolean debug, final NPCInitSDKListener listener) {
		NPCSdkManager m = NPCSdkManager.getInstance();
		m.addLoginListener(loginListener);
		m.addLogoutListener(logoutListener);
		m.addPayListener(payListener);
		// Reports success (code 0) whenever the manager calls back, whatever what and params hold;
		// a null listener is skipped.
		m.initialize(activity, new Callback() {
			public void operate(String what, Object[] params) {
				if (listener != null) {
					listener.onInitFinish(0, null);
				}
			}
		});
	}

	@Override
	public void login() {
		CAParam param = new CAParam();
		param.initParams(platform.curArgs);
		// The device id is set after Platform's current args are loaded into the CAParam; activity
		// must already be set here.
		param.setDeviceid(NPCSdkManager.getInstance().getDeviceid(activity));
		NPCSdkManager.getInstance().login(activity, param);
	}

	@Override
	public void logout() {
		NPCSdkManager.getInstance().logout();
	}

	@Override
	public void pay(NPCPayInfo payInfo, NPCPayResultListener listener) {
		payResultListener = listener;
		NPCSdkManager.getInstance().startPay(activity, payInfo);
	}

	@Override
	public void exit(NPCExitListener listener) {
		// The game then shows its own exit screen.
		listener.onNo3rdExiterProvide();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		NPCSdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
