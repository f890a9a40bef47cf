/*
 * Drives LoginActivity screen by screen against the test server from PlatformTestBase. Each test
 * initializes with "caid" and seeds saved accounts or server users directly. It then opens the
 * login screen and clicks and types by view id. Finally it hands the screen's result back and
 * checks the current user the script reads. The first screen shown depends on what is saved. Fast
 * login proceeds by itself after a delay unless changed. Toasts and sent codes are awaited by
 * polling the main looper, because they appear only after the click has returned. The @After hook
 * resets the static login config so a test's SetLoginConfig does not reach the next test.
 */
package com.zenravio.sdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.view.NpcMobileRegisterView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import platform.Platform;
import platform.PlatformTestBase;
import platform.network.GlobalConfig;

/** The sign-in screens, from the script's Login action to what the script reads back, against the stand-in server. */
public class LoginScreenTest extends PlatformTestBase {
	/**
	 * The screen under test; each openLogin replaces it, and every click, type and shown helper
	 * reads views from whichever one is current.
	 */
	LoginActivity login;

	@Before
	public void initialize() throws InterruptedException {
		act("Initialize", "caid");
	}

	@After
	public void defaultLoginConfig() {
		// GlobalConfig.loginConfig is static and outlives the test, so it is put back to 0 after
		// each one.
		GlobalConfig.loginConfig = 0;
	}

	private void saveAccount(String name, String pwd) {
		// A saved account record is what makes openLogin show the fast-login view instead of the
		// quick one.
		sdk.addAccountRecord(name, pwd);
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

	private void assertToast(String text) throws InterruptedException {
		// Polls up to 300 rounds, each an idle plus a 10 ms sleep, so server replies have time to
		// raise their toast. The final assert then fails showing the last toast if the wait ran
		// out.
		for (int i = 0; i < 300 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private String register(String name, String pwd) {
		// The account is created on the server directly with the fixed "7", "20", "2" arguments,
		// so it exists before any screen is opened. The name is returned so a call can be nested
		// inside saveAccount.
		server.handleForTest(2013, "7", "20", "2", name, pwd);
		return name;
	}

	private String codeSentTo(String to) throws InterruptedException {
		// server.codes is keyed by the phone number or e-mail the code went to. After about 300
		// empty rounds this returns null and the caller's typing or substring fails.
		for (int i = 0; i < 300 && server.codes.get(to) == null; i++) {
			idle();
			Thread.sleep(10);
		}
		return server.codes.get(to);
	}

	/** The account + password screen: the pre-registered account button, which login config bit 5 shows. */
	private void openAccountScreen() throws InterruptedException {
		// The shift sets only the preuser bit, and the value is sent as its decimal string, the
		// form the SetLoginConfig action takes.
		act("SetLoginConfig", "" + (1 << LoginActivity.LoginConfig_preuser));
		login = openLogin();
		click(R.id.image_quick_qq_v3);
	}

	/** The phone (or e-mail) registration screen, from the account screen: a code asked for, typed and registered. */
	private void registerWithCode(String to) throws InterruptedException {
		click(R.id.text_login_mobile_register);
		type(R.id.editText_m_phone, to);
		click(R.id.clickarea_m_code);
		// The code is read from what the server recorded for this address and typed back, so the
		// test never needs to know it in advance.
		type(R.id.editText_m_code, codeSentTo(to));
		type(R.id.editText_m_pwd, "typed1");
		click(R.id.button_m_reg);
		// The result is already handed back here, so callers await the reply rather than calling
		// scriptUser, which would hand it back a second time.
		handBack(login);
	}

	/** The screen's result handed to the game, then the current user as the script reads it. */
	private List<Object> scriptUser() throws InterruptedException {
		handBack(login);
		// await confirms the login reply succeeded before GetCurUser asks for the user, whose
		// result array is returned as a list.
		assertEquals(Platform.State_Success, await());
		assertEquals(Platform.State_Success, act("GetCurUser"));
		return Arrays.asList(platform.getResult());
	}

	@Test
	public void theFirstScreenDependsOnTheSavedAccounts() throws Exception {
		// With nothing saved and no logged-in user, the quick-login view comes first.
		login = openLogin();
		assertTrue(shown(R.id.view_login_quick));
		// The wx option is off (login config bit 1): its button and word take no space, 关闭 stands on 游客.
		View close = (View) login.findViewById(R.id.image_vlogin_close_v3).getParent();
		// The close button's frame ends exactly where the guest button's frame begins, which holds
		// only if the hidden option leaves no gap.
		assertEquals(close.getBottom(), ((View) login.findViewById(R.id.image_quick_jle_v3).getParent()).getTop());
		saveAccount("bob", "pw1");
		login = openLogin();
		// One saved account switches the first screen to fast login.
		assertTrue(shown(R.id.view_fastLogin));
		// A remembered logged-in user takes priority again and opens the passport screen.
		sdk.loginedUserData.user = new Object[] { false, "bob", "pw1", "normal" };
		login = openLogin();
		assertTrue(shown(R.id.view_passport_login));
	}

	@Test
	public void aPreRegisteredAccountLogsInAndIsTheOneTheFastLoginOffersNext() throws Exception {
		register("alice01", "pw1pw1");
		register("bob02", "pw2pw2");
		saveAccount("alice01", "pw1pw1");
		// A passport record holds the login type, the name twice and the password.
		sdk.savePassportRecord(new String[] { "normal", "alice01", "alice01", "pw1pw1" });
		act("SetLoginConfig", "" + (1 << LoginActivity.LoginConfig_preuser));
		login = openLogin();
		assertEquals("alice01", ((TextView) login.findViewById(R.id.textView_f_user)).getText().toString());
		click(R.id.clickarea_f_change);
		// Changing account stops fast login, and 2100 ms of simulated time passes without the
		// automatic login happening, leaving the passport view up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(shown(R.id.view_passport_login));
		click(R.id.text_passport_otheracc);
		click(R.id.image_quick_qq_v3);
		type(R.id.editText_login_user, "bob02");
		type(R.id.editText_login_pwd, "wrong1");
		click(R.id.button_login);
		// The wrong password is rejected by the server, and the second attempt keeps the typed
		// name and only replaces the password.
		assertToast("密码错误");
		type(R.id.editText_login_pwd, "pw2pw2");
		click(R.id.button_login);
		assertEquals(Arrays.asList("false", "bob02", "pw2pw2", "normal"), scriptUser());
		act("Logout");
		login = openLogin();
		// After Logout, fast login offers bob02, the account last logged in, not the alice01 that
		// was saved first.
		assertEquals("bob02", ((TextView) login.findViewById(R.id.textView_f_user)).getText().toString());
		// Letting 2100 ms pass on the fast-login view without a tap signs bob02 in by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(Arrays.asList("false", "bob02", "pw2pw2", "normal"), scriptUser());
	}

	@Test
	public void aSavedAccountLogsInFromThePassportScreen() throws Exception {
		saveAccount(register("saved1", "pw2"), "pw2");
		// Any remembered user makes the passport screen first, and its login button uses the saved
		// account, not this user.
		sdk.loginedUserData.user = new Object[] { false, "x", "y", "normal" };
		login = openLogin();
		click(R.id.button_vlogin_login);
		assertEquals(Arrays.asList("false", "saved1", "pw2", "normal"), scriptUser());
	}

	@Test
	public void deletingTheOnlySavedAccountForgetsIt() throws Exception {
		sdk.loginedUserData.user = new Object[] { false, "x", "y", "normal" };
		saveAccount("gone1", "pw");
		sdk.savePassportRecord(new String[] { "normal", "gone1", "gone1", "pw" });
		login = openLogin();
		click(R.id.text_vlogin_account);
		// Tapping the account field opens a drop-down, found as the application's latest popup
		// window.
		PopupWindow popup = shadowOf(login.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.listview_passport_pw);
		// The first row is built from the adapter directly, so its delete button can be tapped
		// without scrolling the list.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.pop_passport_delete).performClick();
		// Deleting the only account empties the passport record and drops the name from the
		// account record. A login attempt afterwards then asks for another account.
		assertEquals("", sdk.findFileRecord("sql_sdk_passport"));
		assertFalse(sdk.findFileRecord("sql_sdk_account").contains("gone1"));
		click(R.id.button_vlogin_login);
		assertToast(login.getString(R.string.sdk_use_ohter_acc));
	}

	@Test
	public void aUserNameIsRegisteredOnce() throws Exception {
		register("taken1", "pw");
		openAccountScreen();
		click(R.id.text_login_register);
		type(R.id.editText_ureg_user, "taken1");
		type(R.id.editText_ureg_pwd, "secret1");
		click(R.id.button_ureg);
		// The server refuses the duplicate name, and only the name is changed before retrying, so
		// the typed password secret1 carries over.
		assertToast("账号已存在");
		type(R.id.editText_ureg_user, "new1");
		click(R.id.button_ureg);
		assertEquals(Arrays.asList("false", "new1", "secret1", "normal"), scriptUser());
	}

	@Test
	public void aPasswordIsResetWithThePhonesCode() throws Exception {
		register("13800000001", "oldpw1");
		openAccountScreen();
		click(R.id.text_login_reset);
		type(R.id.editText_reset_phone, "13800000001");
		click(R.id.text_reset_getcode);
		String code = codeSentTo("13800000001");
		// Picks a code guaranteed to differ from the real one: "111111" if the real code is
		// "000000", otherwise "000000". This makes the first reset fail with error code 6.
		type(R.id.editText_reset_code, "000000".equals(code) ? "111111" : "000000");
		type(R.id.editText_reset_pwd, "newpw1");
		click(R.id.button_reset);
		assertToast("操作异常，错误代码:6");
		type(R.id.editText_reset_code, code);
		click(R.id.button_reset);
		// After a successful reset the screen returns to the account view, and the loop waits for
		// that before typing the new credentials.
		for (int i = 0; i < 300 && !shown(R.id.view_login); i++) {
			idle();
			Thread.sleep(10);
		}
		type(R.id.editText_login_user, "13800000001");
		type(R.id.editText_login_pwd, "newpw1");
		click(R.id.button_login);
		// Index 2 of the script's user list is the password, which must now be the new one.
		assertEquals("newpw1", scriptUser().get(2));
	}

	/** A phone registration is also the account the next start's fast login offers, before one logged in earlier. */
	@Test
	public void aRegisteredPhoneIsTheUserTheGameSignsIn() throws Exception {
		// A previously used account is saved first, so the final fast-login check shows the new
		// phone taking its place.
		sdk.savePassportRecord(new String[] { "normal", "bob02", "bob02", "pw2pw2" });
		openAccountScreen();
		click(R.id.text_login_mobile_register);
		// A five-digit number is refused before any code is requested, with the phone-format
		// toast.
		type(R.id.editText_m_phone, "12345");
		click(R.id.clickarea_m_code);
		assertEquals(login.getString(R.string.sdk_tip_mReg_phone), ShadowToast.getTextOfLatestToast());
		registerWithCode("13900000002");
		assertEquals(Platform.State_Success, await());
		List<Object> reply = Arrays.asList(platform.getResult());
		// The login reply is a flat key, value list, so each value sits one index after its key.
		assertEquals("13900000002", reply.get(reply.indexOf("username") + 1));
		assertEquals(Platform.State_Success, act("GetCurUserToken"));
		// GetCurUserToken returns the pair "token" and the authtoken from the registration reply.
		assertArrayEquals(new Object[] { "token", reply.get(reply.indexOf("authtoken") + 1) }, platform.getResult());
		// The uid from the HTTP login JSON must match the value the registration reply listed
		// under "data".
		assertEquals(Platform.State_Success, act("HttpLoginJL", server.httpBase() + "/httplogin", server.signKey, "3"));
		assertEquals(reply.get(reply.indexOf("data") + 1), new JSONObject((String) platform.getResult()[0]).getString("uid"));
		act("Logout");
		login = openLogin();
		assertEquals("13900000002", ((TextView) login.findViewById(R.id.textView_f_user)).getText().toString());
	}

	@Test
	public void anEmailIsRegisteredWhenRegistrationIsByEmail() throws Exception {
		openAccountScreen();
		Field regType = NpcMobileRegisterView.class.getDeclaredField("regType");
		regType.setAccessible(true);
		// The private regType field is set to "email" by reflection, so the same registration view
		// sends the code to an e-mail address.
		regType.set(login.getPhoneRegisterView(), "email");
		registerWithCode("player@mail.test");
		assertEquals(Platform.State_Success, await());
		assertTrue(Arrays.asList(platform.getResult()).contains("player@mail.test"));
	}

	@Test
	public void aChildAccountIsChosenWhenALoginReturnsSeveral() throws Exception {
		platform.doAction("InitNpcImpl", null);
		idle();
		// A second account is created under the name with a "#2" suffix, and the uid of its first
		// token is kept. Picking the second row of the child list must return that uid.
		String child2 = new JSONObject(server.handleForTest(2013, "7", "20", "2", "13500000005#2", "pw2pw2"))
				.getJSONArray("tokens").getJSONObject(0).getString("uid");
		openAccountScreen();
		registerWithCode("13500000005");
		ShadowActivity.IntentForResult start = null;
		// Polls for the child-account activity started for a result, advancing the main looper 50
		// ms per round, up to 300 rounds.
		for (int i = 0; i < 300 && start == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			start = shadowOf(activity).getNextStartedActivityForResult();
		}
		ChildAccountActivity child = Robolectric.buildActivity(ChildAccountActivity.class, start.intent).setup().get();
		ListView list = (ListView) child.findViewById(R.id.listview_child_account);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second of the two accounts listed.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The child's result code and intent go back to the platform under the original request
		// code, as the game activity would forward them.
		platform.doAction("Result", new Object[] { start.requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent() });
		assertEquals(Platform.State_Success, await());
		assertEquals(child2, platform.getResult()[0]);
	}

	@Test
	public void anSmsCodeLogsThePhoneIn() throws Exception {
		login = openLogin();
		click(R.id.image_quick_phone3);
		type(R.id.editText_phone_num, "13700000003");
		click(R.id.button_phone_next);
		String code = codeSentTo("13700000003");
		ViewGroup boxes = (ViewGroup) login.findViewById(R.id.verificationCodeInput);
		// The code is spread one character per input box, and filling the last box submits it
		// without a button.
		for (int i = 0; i < boxes.getChildCount(); i++) {
			((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
		}
		List<Object> user = scriptUser();
		// A code login adds a fifth entry: index 3 is the login type and index 4 the phone.
		assertEquals("isVerifyLogin", user.get(3));
		assertEquals("13700000003", user.get(4));
	}

	@Test
	public void theVerifiedPhoneLogsInWithOneTap() throws Exception {
		register("13600000004", "pw4pw4");
		// The verify-login record holds phone, password and phone again. Together with the saved
		// login type, it makes the phone one-tap view the first screen.
		sdk.saveFileRecord("sql_sdk_verifyloginaccount", "13600000004,pw4pw4,13600000004");
		sdk.saveFileRecord("sql_sdk_logintype", "isVerifyLogin");
		login = openLogin();
		assertTrue(shown(R.id.view_phone_quick_login));
		click(R.id.button_phoneqlogin_enter);
		assertEquals(Arrays.asList("false", "13600000004", "pw4pw4", "isVerifyLogin", "13600000004"), scriptUser());
	}
}
