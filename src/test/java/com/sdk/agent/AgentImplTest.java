/*
 * Drives the SDK through Platform.doAction and act against the test server. It checks states and
 * results, and the events recorded in Adjust.events, AppEventsLogger.events and Support.shown. The
 * paying tests share one order, O55 for gems60, which removeTheOrder deletes from the local pay
 * table after each test. Tests that need a signed-in user first log in through the login screen.
 */
package com.sdk.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.helpshift.Core;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Support;
import com.ng4.g4lib.R;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.MD5Util;
import com.zenravio.utils.GlobalTrustedServer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import panda0.natalia.crasher.android.record.KeyValueDB;
import platform.Platform;
import platform.PlatformTestBase;
import platform.common.MyHostNameVerifyier;

/** The oversea SDK's actions (Agent_impl, the default SDK) through Platform.doAction. */
public class AgentImplTest extends PlatformTestBase {

	/**
	 * Sixteen pay arguments. The tests check O55 at index 11, x at 12, s1 at 6 and the product
	 * gems60 at 15.
	 */
	private static final Object[] PAY = { "a0", "a1", "a2", "a3", "a4", "a5", "s1", "499", "a8", "a9", "a10", "O55",
			"x", "a13", "a14", "gems60" };

	/**
	 * The notify URL and the product are set before Pay, and idle() runs the main looper before
	 * paying. awaitDeliveries lets the delivery end before the assertions read anything.
	 */
	private int pay() throws Exception {
		act("Initialize", "caid");
		platform.doAction("setGoogleNotifyUrl", new Object[] { server.httpBase() + "/google.pay" });
		platform.doAction("initGoogleProdcutItem", new Object[] { "gems60" });
		idle();
		int state = act("Pay", PAY);
		awaitDeliveries();
		return state;
	}

	/** The pay table is shared by later tests: the order these tests pay is taken out of it again. */
	@After
	public void removeTheOrder() throws Exception {
		// Waits first, so that no delivery still running writes the order after it has been
		// deleted.
		awaitDeliveries();
		KeyValueDB.getInstance(activity).getWritableDatabase().delete("payTable", "key=?", new String[] { "O55,gems60" });
	}

	@Test
	public void googlePlayAnswersUnpaidByDefault() throws Exception {
		// Without setTestPurchase the purchase is not paid, so Pay fails and no order is left
		// unverified.
		assertEquals(Platform.State_Fail, pay());
		assertEquals(Platform.State_Fail, act("getUnVerifiedOrder"));
	}

	@Test
	public void aPaidPurchaseIsDeliveredAndListedUntilTheGameVerifiesIt() throws Exception {
		BillingClient.setTestPurchase("gems60");
		assertEquals(Platform.State_Success, pay());
		// The server received the delivery; the recorded value carries O55, x and s1 from PAY.
		assertTrue(server.orders.containsValue("O55_x_20_2_s1"));
		assertEquals(Platform.State_Success, act("getUnVerifiedOrder"));
		act("VerifiedOrder", "O55", "gems60");
		// VerifiedOrder removes the order, so nothing is listed any more.
		assertEquals(Platform.State_Fail, act("getUnVerifiedOrder"));
	}

	@Test
	public void aFailedDeliveryFailsThePayAndLeavesTheOrder() throws Exception {
		BillingClient.setTestPurchase("gems60");
		act("Initialize", "caid");
		// An address the server does not serve, so delivery fails even though the purchase is
		// paid.
		platform.doAction("setGoogleNotifyUrl", new Object[] { server.httpBase() + "/nowhere" });
		platform.doAction("initGoogleProdcutItem", new Object[] { "gems60" });
		idle();
		assertEquals(Platform.State_Fail, act("Pay", PAY));
		awaitDeliveries();
		assertEquals(Platform.State_Success, act("getUnVerifiedOrder"));
		// The kept order is reported as its order id and product.
		assertArrayEquals(new Object[] { "O55", "gems60" }, platform.getResult());
		platform.doAction("setGoogleNotifyUrl", new Object[] { server.httpBase() + "/google.pay" });
		// Resets the state so that await waits for the retried delivery and not for the earlier
		// answer.
		platform.setStateDoing();
		npc.oversea.sdk.MyGooglePlayV2.platform_ref_.startQueue();
		assertEquals(Platform.State_Success, await());
		act("VerifiedOrder", "O55", "gems60");
	}

	@Test
	public void facebookLoginReachesTheGameAndLogsItsEvents() throws Exception {
		act("Initialize", "caid");
		// Set before the screen opens and cleared in finally, so later tests start with no
		// Facebook user.
		AccessToken.setCurrentAccessToken(new AccessToken("fbtoken", "fb-user-1"));
		try {
			loginThroughScreen(R.id.fb_login_button);
		} finally {
			AccessToken.setCurrentAccessToken(null);
		}
		assertEquals(Platform.State_Success, platform.getState());
		// result[0] is JSON text that holds the session token.
		assertNotNull(new JSONObject((String) platform.getResult()[0]).getString("token"));
		assertTrue(server.accountsHave("fb:fb-user-1"));
		assertTrue(AppEventsLogger.events.contains("fb_mobile_complete_registration"));
	}

	@Test
	public void facebookLoginWithNoUserIsCancelled() throws Exception {
		act("Initialize", "caid");
		LoginActivity login = loginThroughScreen(R.id.fb_login_button);
		// With no current token, the login screen stays open and the state is Fail.
		assertFalse(login.isFinishing());
		assertEquals(Platform.State_Fail, platform.getState());
	}

	@Test
	public void eventsGoToAdjustWithTheirKeysAndRevenue() throws Exception {
		Adjust.events.clear();
		// The tokens checked below do not include the second arguments of reportEvent, while
		// reportAdjustEvent sends abc123 as given.
		platform.doAction("reportEvent", new Object[] { "6000037", "ignored" });
		platform.doAction("reportEvent", new Object[] { "1", "jzzexd" });
		platform.doAction("reportAdjustEvent", new Object[] { "1", "abc123" });
		platform.doAction("PayEndSuccess", new Object[] { "O9", "Google", "499" });
		platform.doAction("PayEndSuccess", new Object[] { "O10", "Google", "100" });
		// Five calls log six events, so one PayEndSuccess logs two; the event at index 3 belongs
		// to O9.
		assertEquals(Arrays.asList("acnrd0", "g04jx5", "abc123", "rl4wnf", "3ugn9p", "rl4wnf"), tokens());
		AdjustEvent paid = Adjust.events.get(3);
		// The price 499 becomes 4.99 USD, so the amount is counted in hundredths.
		assertEquals(4.99, paid.getRevenue(), 0.001);
		assertEquals("USD", paid.getCurrency());
		assertEquals("O9", paid.getOrderId());
	}

	private java.util.List<String> tokens() {
		java.util.List<String> l = new java.util.ArrayList<String>();
		for (AdjustEvent e : Adjust.events) {
			l.add(e.getToken());
		}
		return l;
	}

	@Test
	public void helpshiftShowsConversationOrTaggedFaqs() throws Exception {
		Support.shown.clear();
		platform.doAction("helpshift", new Object[] { "conversation" });
		// The FAQs call carries server and role values. The test checks the serverid metadata, the
		// second tag and the user name Hero.
		platform.doAction("helpshift", new Object[] { "FAQs", "s1", "Server 1", "r1", "Hero", "d1", "12", "3", "20" });
		assertEquals("conversation", Support.shown.get(0)[0]);
		ApiConfig config = (ApiConfig) Support.shown.get(1)[1];
		assertEquals("s1", config.metadata.data.get("serverid"));
		assertEquals("paid user", config.metadata.tags[1]);
		assertEquals("Hero", Core.user.name);
	}

	@Test
	public void httpLoginPostsTheSignedTokenAfterALogin() throws Exception {
		// Before any login, the call fails.
		assertEquals(Platform.State_Fail, act("HttpLoginJL", server.httpBase() + "/httplogin", server.signKey, "3"));
		act("Initialize", "caid");
		loginThroughScreen(R.id.image_quick_jle_v3);
		assertEquals(Platform.State_Success, act("HttpLoginJL", server.httpBase() + "/httplogin", server.signKey, "3"));
		JSONObject reply = new JSONObject((String) platform.getResult()[0]);
		assertEquals(200, reply.getInt("ret"));
		assertEquals(Platform.State_Fail, act("HttpLoginJL", server.httpBase() + "/nowhere", server.signKey, "3"));
		// With the wrong key the server still answers, with ret 403 in the result text.
		act("HttpLoginJL", server.httpBase() + "/httplogin", "wrong key", "3");
		assertEquals(403, new JSONObject((String) platform.getResult()[0]).getInt("ret"));
	}

	@Test
	public void packageInfoAndLocaleAreText() throws Exception {
		assertEquals(Platform.State_Success, act("GetPackageInfo"));
		Object[] info = platform.getResult();
		assertEquals(7, info.length);
		assertEquals(activity.getPackageName(), info[0]);
		assertEquals("20", info[5]);
		assertEquals(Platform.State_Success, act("getLocate"));
		assertEquals(java.util.Locale.getDefault().getLanguage(), platform.getResult()[0]);
	}

	@Test
	public void trustSettingsDecideHostsAndCertificates() throws Exception {
		byte[] cert = "certificate bytes".getBytes();
		StringBuilder sha = new StringBuilder();
		// Lowercase hex of the SHA-256 of the certificate bytes, which is the form SetTrustServer
		// is given here.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) {
			sha.append(String.format("%02x", b & 0xff));
		}
		MyHostNameVerifyier hosts = new MyHostNameVerifyier();
		// With no trust settings, any host name and any certificate is accepted.
		assertTrue(hosts.verify("any.host", null));
		assertTrue(GlobalTrustedServer.getInstance().verifyServerSign(cert));
		platform.doAction("SetTrustDomain", new Object[] { "example.com" });
		platform.doAction("SetTrustServer", new Object[] { sha.toString() });
		assertTrue(hosts.verify("pay.example.com", null));
		// A host that only contains the trusted domain, instead of ending in it, is refused.
		assertFalse(hosts.verify("example.com.evil.org", null));
		assertTrue(GlobalTrustedServer.getInstance().verifyServerSign(cert));
		assertFalse(GlobalTrustedServer.getInstance().verifyServerSign("other".getBytes()));
		platform.doAction("SetTrustDomain", null);
		platform.doAction("SetTrustServer", null);
		// Null settings return to accepting any host.
		assertTrue(hosts.verify("evil.org", null));
	}

	@Test
	public void startThirdAppOpensTheAppOrItsStorePage() throws Exception {
		platform.doAction("startThirdApp", new Object[] { activity.getPackageName(), "x.Main", "hello" });
		Intent app = shadowOf(activity).getNextStartedActivity();
		assertEquals("x.Main", app.getComponent().getClassName());
		assertEquals("hello", app.getStringExtra("extra"));
		// For a package that is not installed, its market page is opened instead.
		platform.doAction("startThirdApp", new Object[] { "not.installed", "x.Main", "" });
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=not.installed", store.getDataString());
	}

	@Test
	public void changeSpWritesThePreference() throws Exception {
		platform.doAction("changeSp", new Object[] { "settings", "music", "off" });
		assertEquals("off", activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("music", null));
	}

	@Test
	public void microOutUpdateDownloadsThePatchesIntoTheGameDir() throws Exception {
		new File(server.patchDir, "res").mkdirs();
		Files.write(new File(server.patchDir, "res/a.bin").toPath(), new byte[] { 1, 2, 3 });
		assertEquals(Platform.State_Success, act("MicroOutUpdate", "res/a.bin", server.httpBase() + "/patch"));
		assertEquals("true", platform.getResult()[0]);
		assertEquals(Platform.State_Success, act("GetUpdateDir"));
		File dir = activity.getExternalFilesDir("ga2");
		// The file lands at the requested relative path under the app's external ga2 directory.
		assertEquals(3, new File(dir, "res/a.bin").length());
		assertEquals(Platform.State_Fail, act("MicroOutUpdate", "res/none.bin", server.httpBase() + "/patch"));
		// A path that climbs out of the update directory with .. is refused.
		assertEquals(Platform.State_Fail, act("MicroOutUpdate", "../out/a.bin", server.httpBase() + "/patch"));
	}
}
