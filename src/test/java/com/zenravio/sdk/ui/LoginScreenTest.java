package com.zenravio.sdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.CAParam;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.view.NpcFastLoginView;
import com.zenravio.sdk.view.NpcPassportLoginView;
import com.zenravio.sdk.view.QuickLoginView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformTestBase;
import platform.network.GlobalConfig;

/** The login screens, opened the way NPCSdkManager opens them, against the stand-in server. */
public class LoginScreenTest extends PlatformTestBase {
	NPCSdkManager sdk;
	LoginActivity login;

	private LoginActivity open() {
		sdk = NPCSdkManager.getInstance();
		CAParam param = new CAParam();
		param.initParams(new Object[] { "appid", "7", "agent", "20", "channel", "2" });
		sdk.login(activity, param);
		Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
		login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
		return login;
	}

	private void saveAccount(String name, String pwd) {
		NPCSdkManager.getInstance().addAccountRecord(name, pwd);
	}

	private void click(int id) {
		login.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private boolean shown(int id) {
		return login.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void waitFinish() throws InterruptedException {
		for (int i = 0; i < 300 && !login.isFinishing(); i++) {
			idle();
			Thread.sleep(10);
		}
	}

	private Object[] socketUser() {
		assertEquals(LoginActivity.LOGIN_SUCCESS_SOCKET, shadowOf(login).getResultCode());
		return (Object[]) shadowOf(login).getResultIntent().getSerializableExtra("user");
	}

	private String toastAfter() throws InterruptedException {
		for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
			idle();
			Thread.sleep(10);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private String register(String name, String pwd) {
		server.handleForTest(2013, "7", "20", "2", name, pwd);
		return name;
	}

	@Test
	public void theFirstScreenDependsOnTheSavedAccounts() throws Exception {
		open();
		assertTrue(shown(R.id.view_login_quick));
		saveAccount("bob", "pw1");
		open();
		assertTrue(shown(R.id.view_fastLogin));
		sdk.loginedUserData.user = new Object[] { false, "bob", "pw1", "normal" };
		open();
		assertTrue(shown(R.id.view_passport_login));
	}

	@Test
	public void theLastAccountLogsInByItselfUnlessChanged() throws Exception {
		saveAccount(register("fast1", "pw1"), "pw1");
		open();
		click(R.id.clickarea_f_change);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(shown(R.id.view_passport_login));
		assertFalse(login.isFinishing());
		open();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		waitFinish();
		assertArrayEquals(new Object[] { false, "fast1", "pw1", "normal" }, socketUser());
		assertTrue(sdk.findFileRecord("sql_sdk_passport").startsWith("normal,fast1,fast1,pw1"));
	}

	@Test
	public void aSavedAccountLogsInAndNoneChosenIsToasted() throws Exception {
		sdk = NPCSdkManager.getInstance();
		sdk.loginedUserData.user = new Object[] { false, "x", "y", "normal" };
		open();
		click(R.id.button_vlogin_login);
		assertEquals(login.getString(R.string.sdk_use_ohter_acc), toastAfter());
		saveAccount(register("saved1", "pw2"), "pw2");
		open();
		click(R.id.button_vlogin_login);
		waitFinish();
		assertArrayEquals(new Object[] { false, "saved1", "pw2", "normal" }, socketUser());
	}

	@Test
	public void deletingTheOnlySavedAccountForgetsIt() throws Exception {
		sdk = NPCSdkManager.getInstance();
		sdk.loginedUserData.user = new Object[] { false, "x", "y", "normal" };
		saveAccount("gone1", "pw");
		sdk.savePassportRecord(new String[] { "normal", "gone1", "gone1", "pw" });
		open();
		click(R.id.text_vlogin_account);
		PopupWindow popup = shadowOf(login.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listview_passport_pw);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.pop_passport_delete).performClick();
		assertEquals("", sdk.findFileRecord("sql_sdk_passport"));
		assertFalse(sdk.findFileRecord("sql_sdk_account").contains("gone1"));
	}

	@Test
	public void preRegisteredAccountLogsInWithItsPassword() throws Exception {
		GlobalConfig.loginConfig = 1 << LoginActivity.LoginConfig_preuser;
		try {
			register("pre1", "secret1");
			open();
			click(R.id.image_quick_qq_v3);
			assertTrue(shown(R.id.view_login));
			type(R.id.editText_login_user, "pre1");
			type(R.id.editText_login_pwd, "wrong1");
			click(R.id.button_login);
			assertEquals("密码错误", toastAfter());
			type(R.id.editText_login_pwd, "secret1");
			click(R.id.button_login);
			waitFinish();
			assertArrayEquals(new Object[] { false, "pre1", "secret1", "normal" }, socketUser());
		} finally {
			GlobalConfig.loginConfig = 0;
		}
	}

	@Test
	public void aUserNameIsRegisteredOnce() throws Exception {
		open();
		ViewManager.getInstance(login).showView(login.getUserNameRegisterView());
		type(R.id.editText_ureg_user, "new1");
		type(R.id.editText_ureg_pwd, "secret1");
		click(R.id.button_ureg);
		waitFinish();
		assertArrayEquals(new Object[] { false, "new1", "secret1", "normal" }, socketUser());
		assertTrue(sdk.findFileRecord("sql_sdk_account").startsWith("new1,secret1"));
		open();
		ViewManager.getInstance(login).showView(login.getUserNameRegisterView());
		type(R.id.editText_ureg_user, "new1");
		type(R.id.editText_ureg_pwd, "secret1");
		click(R.id.button_ureg);
		assertEquals("账号已存在", toastAfter());
	}

	@Test
	public void aPasswordIsResetWithThePhonesCode() throws Exception {
		server.handleForTest(2013, "7", "20", "2", "13800000001", "oldpw1");
		open();
		ViewManager.getInstance(login).showView(login.getResetPasswordView());
		type(R.id.editText_reset_phone, "13800000001");
		click(R.id.text_reset_getcode);
		for (int i = 0; i < 300 && server.codes.get("13800000001") == null; i++) {
			Thread.sleep(10);
		}
		type(R.id.editText_reset_code, "000000".equals(server.codes.get("13800000001")) ? "111111" : "000000");
		type(R.id.editText_reset_pwd, "newpw1");
		click(R.id.button_reset);
		assertEquals("操作异常，错误代码:6", toastAfter());
		type(R.id.editText_reset_code, server.codes.get("13800000001"));
		click(R.id.button_reset);
		for (int i = 0; i < 300 && !shown(R.id.view_login); i++) {
			idle();
			Thread.sleep(10);
		}
		type(R.id.editText_login_user, "13800000001");
		type(R.id.editText_login_pwd, "newpw1");
		click(R.id.button_login);
		waitFinish();
		assertEquals("newpw1", socketUser()[2]);
	}

	@Test
	public void aPhoneIsRegisteredWithItsCodeAndABadNumberRefused() throws Exception {
		open();
		ViewManager.getInstance(login).showView(login.getPhoneRegisterView());
		type(R.id.editText_m_phone, "12345");
		click(R.id.clickarea_m_code);
		assertEquals(login.getString(R.string.sdk_tip_mReg_phone), ShadowToast.getTextOfLatestToast());
		type(R.id.editText_m_phone, "13900000002");
		click(R.id.clickarea_m_code);
		for (int i = 0; i < 300 && server.codes.get("13900000002") == null; i++) {
			Thread.sleep(10);
		}
		type(R.id.editText_m_code, server.codes.get("13900000002"));
		type(R.id.editText_m_pwd, "typed1");
		click(R.id.button_m_reg);
		waitFinish();
		assertEquals(LoginActivity.LOGIN_SUCCESS, shadowOf(login).getResultCode());
		String result = shadowOf(login).getResultIntent().getStringExtra("result");
		assertTrue(Arrays.asList(result.split(",")).contains("13900000002"));
		assertTrue(server.accountsHave("13900000002"));
	}

	@Test
	public void anEmailIsRegisteredWhenRegistrationIsByEmail() throws Exception {
		open();
		java.lang.reflect.Field regType = com.zenravio.sdk.view.NpcMobileRegisterView.class.getDeclaredField("regType");
		regType.setAccessible(true);
		regType.set(login.getPhoneRegisterView(), "email");
		ViewManager.getInstance(login).showView(login.getPhoneRegisterView());
		type(R.id.editText_m_phone, "player@mail.test");
		click(R.id.clickarea_m_code);
		for (int i = 0; i < 300 && server.codes.get("player@mail.test") == null; i++) {
			Thread.sleep(10);
		}
		type(R.id.editText_m_code, server.codes.get("player@mail.test"));
		click(R.id.button_m_reg);
		waitFinish();
		assertEquals(LoginActivity.LOGIN_SUCCESS, shadowOf(login).getResultCode());
		assertTrue(server.accountsHave("player@mail.test"));
	}

	@Test
	public void anSmsCodeLogsThePhoneIn() throws Exception {
		open();
		click(R.id.image_quick_phone3);
		assertTrue(shown(R.id.phone_login_view));
		type(R.id.editText_phone_num, "13700000003");
		click(R.id.button_phone_next);
		assertTrue(shown(R.id.view_send_verification_login));
		for (int i = 0; i < 300 && server.codes.get("13700000003") == null; i++) {
			idle();
			Thread.sleep(10);
		}
		String code = server.codes.get("13700000003");
		android.view.ViewGroup boxes = (android.view.ViewGroup) login.findViewById(R.id.verificationCodeInput);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
		}
		waitFinish();
		Object[] user = socketUser();
		assertEquals("isVerifyLogin", user[3]);
		assertEquals("13700000003", user[4]);
	}

	@Test
	public void theVerifiedPhoneLogsInWithOneTap() throws Exception {
		server.handleForTest(2013, "7", "20", "2", "13600000004", "pw4pw4");
		sdk = NPCSdkManager.getInstance();
		sdk.saveFileRecord("sql_sdk_verifyloginaccount", "13600000004,pw4pw4,13600000004");
		sdk.saveFileRecord("sql_sdk_logintype", "isVerifyLogin");
		open();
		assertTrue(shown(R.id.view_phone_quick_login));
		click(R.id.button_phoneqlogin_enter);
		waitFinish();
		assertArrayEquals(new Object[] { false, "13600000004", "pw4pw4", "isVerifyLogin", "13600000004" }, socketUser());
	}

	@Test
	public void theLastGuestLogsInOverHttp() throws Exception {
		sdk = NPCSdkManager.getInstance();
		org.json.JSONObject guest = new org.json.JSONObject(server.answerForTest("/guestLogin", ""));
		sdk.saveFileRecord("sql_sdk_guest", guest.getString("username") + "," + guest.getString("password"));
		sdk.saveFileRecord("sql_sdk_logintype", "isGuest");
		open();
		assertTrue(shown(R.id.view_guest_fast_login));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		waitFinish();
		assertEquals(LoginActivity.LOGIN_SUCCESS, shadowOf(login).getResultCode());
		String result = shadowOf(login).getResultIntent().getStringExtra("result");
		assertTrue(Arrays.asList(result.split(",")).contains(guest.getString("username")));
	}
}
