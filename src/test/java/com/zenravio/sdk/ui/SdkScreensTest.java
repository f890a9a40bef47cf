/*
 * Starts the pay, real-name, password, bind, web and exit screens through platform.doAction, as
 * the game script does. It then takes the intent that was started and builds that activity with
 * Robolectric to click through it. Most tests create the account on the server, then plant the
 * user and token straight into NPCSdkManager's loginedUserData instead of using the login screens.
 * Static GlobalConfig switches turned on by a test are turned off in a finally block, so later
 * tests see the defaults. waitUntil polls the main looper for work that completes after a click
 * returns.
 */
package com.zenravio.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.view.WebDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import platform.Platform;
import platform.PlatformTestBase;
import platform.network.GlobalConfig;

/** Pay, real-name, bind, password and dialog screens, started as the program starts them. */
public class SdkScreensTest extends PlatformTestBase {
	/**
	 * The argument array for both pay actions. Several of its entries reappear, in a different
	 * order, in the order the server stores.
	 */
	static final Object[] ORDER = { "7", "1.0", "m", "s1", "r1", "Hero", "Gems", "p60", "20", "2", "1", "6", "6", "1",
			"k", "P77", "ext", "" };

	/**
	 * Consumes the next started intent, asserts its target class, and builds that activity through
	 * create, start and resume with the same intent.
	 */
	private <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Up to 300 rounds of idle plus a 10 ms sleep. It does not fail on timeout, so the assertion
	 * that follows reports the failure.
	 */
	private void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			idle();
			Thread.sleep(10);
		}
	}

	private void loginAs(String name, String pwd, boolean realName) throws Exception {
		// The account must exist on the server so that requests sent for this name, such as the
		// real-name submit or password change, are accepted.
		server.handleForTest(2013, "7", "20", "2", name, pwd);
		NPCSdkManager.LoginedUserData d = NPCSdkManager.getInstance().loginedUserData;
		d.user = new Object[] { false, name, pwd, "normal" };
		// isRealNameVerity decides which real-name view opens: false shows the form, true shows
		// the already-verified message.
		d.token = new JSONObject().put("uid", "9").put("token", "t").put("isRealNameVerity", realName);
	}

	@Test
	public void officialPayShowsTheAmountCreatesTheOrderAndOpensIt() throws Exception {
		act("Initialize", "caid");
		platform.doAction("DoOffcialPay", ORDER);
		PayActivity pay = started(PayActivity.class);
		assertEquals("6.0元", ((TextView) pay.findViewById(R.id.textView3)).getText().toString());
		pay.findViewById(R.id.image_unionpay_icon).performClick();
		// The union-pay option is chosen before submitting, and the created order then opens in a
		// WebDialog.
		pay.findViewById(R.id.layout_pay_submit).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
		String url = ((WebDialog) ShadowDialog.getLatestDialog()).getUrl();
		// Everything after "order=" (6 characters) is taken as the order id, so the id must be the
		// URL's last parameter.
		String order = url.substring(url.indexOf("order=") + 6);
		// server.orders maps the id to the fields the server stored, joined by commas.
		assertEquals("7,m,20,2,P77,6.0,ext,1", server.orders.get(order));
		pay.findViewById(R.id.imageView_pay_close).performClick();
		assertTrue(pay.isFinishing());
		// A cancelled REQUEST_PAY result still leaves the platform in the success state.
		platform.doAction("Result", new Object[] { NPCSdkManager.REQUEST_PAY, Activity.RESULT_CANCELED, null });
		assertEquals(Platform.State_Success, platform.getState());
	}

	@Test
	public void payWithNpcPayOpensThePayScreenAndBackAsksFirst() throws Exception {
		GlobalConfig.enableNpcPay = true;
		try {
			act("Initialize", "caid");
			platform.doAction("Pay", ORDER);
			idle();
			PayActivity pay = started(PayActivity.class);
			// Back opens a confirm dialog instead of leaving: cancel keeps the screen and confirm
			// finishes it.
			pay.onBackPressed();
			Dialog confirm = ShadowDialog.getLatestDialog();
			confirm.findViewById(R.id.dialog_cancel).performClick();
			assertFalse(pay.isFinishing());
			pay.onBackPressed();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
			assertTrue(pay.isFinishing());
		} finally {
			GlobalConfig.enableNpcPay = false;
		}
	}

	private RealNameAuthActivity realName() throws Exception {
		platform.doAction("RealNameAnth", new Object[] { "7", "20", "2", "9" });
		idle();
		return started(RealNameAuthActivity.class);
	}

	private void submitId(RealNameAuthActivity r, String name, String id) {
		((EditText) r.findViewById(R.id.editText_realname_name)).setText(name);
		((EditText) r.findViewById(R.id.editText_realname_idcard)).setText(id);
		r.findViewById(R.id.button_realname_submit).performClick();
		idle();
	}

	@Test
	public void realNameIsCheckedAndSentForAUser() throws Exception {
		loginAs("rn1", "pw1pw1", false);
		RealNameAuthActivity r = realName();
		assertEquals(View.VISIBLE, r.findViewById(R.id.view_realname_auth).getVisibility());
		// This number fails the local ID check and raises the invalid-ID toast without finishing
		// the screen. The next number passes and is sent.
		submitId(r, "张三", "110101199003070000");
		assertEquals("身份证无效，不是合法的身份证号码", ShadowToast.getTextOfLatestToast());
		submitId(r, "张三", "11010119900307803X");
		waitUntil(() -> r.isFinishing());
		// After the server accepts the submit, the token's flag is true, so reopening shows the
		// verified message.
		assertTrue(NPCSdkManager.getInstance().loginedUserData.token.getBoolean("isRealNameVerity"));
		RealNameAuthActivity again = realName();
		assertEquals(View.VISIBLE, again.findViewById(R.id.view_realname_message).getVisibility());
	}

	@Test
	public void realNameOfAGuestIsKeptLocally() throws Exception {
		NPCSdkManager.LoginedUserData d = NPCSdkManager.getInstance().loginedUserData;
		// A guest with uid 8 and no password: the screen finishes right after the click without
		// waiting. A second open already shows the verified message.
		d.user = new Object[] { true, "g1", "", "isGuest" };
		d.token = new JSONObject().put("uid", "8");
		RealNameAuthActivity r = realName();
		submitId(r, "李四", "11010119900307803X");
		assertTrue(r.isFinishing());
		assertEquals(View.VISIBLE, realName().findViewById(R.id.view_realname_message).getVisibility());
	}

	/** The wait mask, closed and shown again within ten seconds, stays its own ten seconds. */
	@Test
	public void aMaskShownAgainStaysItsOwnTenSeconds() throws Exception {
		loginAs("rn2", "pw1pw1", false);
		RealNameAuthActivity r = realName();
		View submit = r.findViewById(R.id.button_realname_submit);
		// The mask is shown at 0 s, closed, and shown again at 5 s. At 11 s it is still up, so the
		// first showing's timer did not close it. At 16 s it is gone.
		r.show_popwindow(submit);
		r.close_popwindow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		r.show_popwindow(submit);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(r.popwindow != null && r.popwindow.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(null, r.popwindow);
	}

	@Test
	public void aPasswordIsChangedOnlyForANormalAccount() throws Exception {
		// A guest with a null password gets the refusal toast, and no password screen is started.
		NPCSdkManager.getInstance().loginedUserData.user = new Object[] { true, "dev", null, "isGuest" };
		platform.doAction("SdkModPwd", new Object[] { "7", "20", "2" });
		idle();
		assertEquals("只有密码登录账号才支持修改密码", ShadowToast.getTextOfLatestToast());
		loginAs("mp1", "oldpw1", false);
		platform.doAction("SdkModPwd", new Object[] { "7", "20", "2" });
		idle();
		ModPwdActivity m = started(ModPwdActivity.class);
		((EditText) m.findViewById(R.id.editText_form_1)).setText("oldpw1");
		((EditText) m.findViewById(R.id.editText_form_2)).setText("newpw1");
		m.findViewById(R.id.button_form_submit).performClick();
		waitUntil(() -> m.isFinishing());
		// A fresh server login with the new password returns tokens, proving the change reached
		// the server.
		assertTrue(server.handleForTest(2014, "7", "20", "2", "mp1", "newpw1").contains("tokens"));
	}

	@Test
	public void aGuestIsBoundToANameThatLogsIntoTheSameAccount() throws Exception {
		act("Initialize", "caid");
		// Logs in as a guest through the real login screen, so the token's uid is the one the
		// server issued.
		loginThroughScreen(R.id.image_quick_jle_v3);
		platform.doAction("AccountBind", new Object[] { "7", "20", "2" });
		idle();
		AccountBindActivity b = started(AccountBindActivity.class);
		((EditText) b.findViewById(R.id.editText_form_1)).setText("bound1");
		((EditText) b.findViewById(R.id.editText_form_2)).setText("bpw123");
		b.findViewById(R.id.button_form_submit).performClick();
		waitUntil(() -> b.isFinishing());
		String bound = server.handleForTest(2014, "7", "20", "2", "bound1", "bpw123");
		// The bound name logs into the same uid as the guest, so binding named the existing
		// account instead of creating one.
		assertEquals(NPCSdkManager.getInstance().loginedUserData.token.getString("uid"),
				new JSONObject(bound).getJSONArray("tokens").getJSONObject(0).getString("uid"));
		// The account record's entry now begins with the bound name and password.
		assertTrue(NPCSdkManager.getInstance().findFileRecord("sql_sdk_account").startsWith("bound1,bpw123"));
	}

	@Test
	public void webDialogsShowTheirPages() throws Exception {
		platform.doAction("ShowMiniWeb", new Object[] { server.httpBase() + "/notice", "10", "10", "true" });
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// ShowMiniWeb opens platform.WebDialog, while ShowUrlView opens the SDK's own WebDialog,
		// which is why the two checks use different classes.
		assertTrue(d instanceof platform.WebDialog && d.isShowing());
		platform.doAction("ShowUrlView", new Object[] { server.httpBase() + "/faq" });
		idle();
		assertEquals(server.httpBase() + "/faq", ((WebDialog) ShadowDialog.getLatestDialog()).getUrl());
		Intent page = new Intent(activity, platform.util.UrlShowActivity.class).putExtra("url", server.httpBase() + "/p");
		platform.util.UrlShowActivity u = Robolectric.buildActivity(platform.util.UrlShowActivity.class, page).setup().get();
		// UrlShowActivity's content view holds the WebView as its first child, and the shadow
		// reports the last URL it loaded.
		android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) u.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(server.httpBase() + "/p", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void initializeWithExitConfirmAsksThenFinishesTheGame() throws Exception {
		GlobalConfig.needExitConfirm = true;
		try {
			platform.doAction("Initialize", new Object[] { "caid" });
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			assertNotNull(d);
			// The OK button of the dialog raised during Initialize finishes the game activity
			// itself.
			d.findViewById(R.id.button_message_ok).performClick();
			assertTrue(activity.isFinishing());
		} finally {
			GlobalConfig.needExitConfirm = false;
		}
	}

	/** Each icon button (back, close, delete, wx, the show-password toggle) shows a word on its placeholder. */
	@Test
	public void iconButtonsShowAWord() throws Exception {
		List<Integer> icons = List.of(R.drawable.npc_sdk_ic_back, R.drawable.npc_sdk_ic_close, R.mipmap.icon_small_wx,
				R.mipmap.password_invisable_1_icon);
		// Attribute lookups need the Android namespace, and layouts are read as compiled XML
		// through the resources.
		String android = "http://schemas.android.com/apk/res/android";
		int words = 0;
		// Every public field of R.layout is a layout id, so the scan covers all layouts in the
		// resources.
		for (Field layout : R.layout.class.getFields()) {
			XmlResourceParser xml = activity.getResources().getLayout(layout.getInt(null));
			// icon is true only right after a start tag whose src is one of the listed drawables.
			// The very next start tag, a sibling or a child, must then be a TextView with text. A
			// missing text attribute makes getAttributeValue return null and the test throw.
			for (boolean icon = false; xml.next() != XmlPullParser.END_DOCUMENT;) {
				if (xml.getEventType() == XmlPullParser.START_TAG) {
					if (icon) {
						// the icon's next sibling, in the frame the two share
						assertEquals("TextView", xml.getName());
						assertFalse(xml.getAttributeValue(android, "text").isEmpty());
						words++;
					}
					// 0 is returned when a tag has no src resource, and it matches no icon.
					icon = icons.contains(xml.getAttributeResourceValue(android, "src", 0));
				}
			}
		}
		// Exactly 20 icon buttons across all layouts carry a word, so adding or removing one
		// changes this count.
		assertEquals(20, words);
	}
}
