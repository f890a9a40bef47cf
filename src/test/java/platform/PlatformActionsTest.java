/*
 * Calls Platform's actions one at a time through the PlatformTestBase fixture. It checks the
 * returned state, the flat Object array from getResult, effects on the Robolectric activity and
 * the requests the fixture's test server records. actions lists the calls Platform made back into
 * the game in order, beginning with InitializeConfig. Many results alternate a key and its value,
 * so tests read a value at the index just after its key.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.zenravio.sdk.ui.LoginActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import panda0.natalia.crasher.android.record.KeyValueDB;
import platform.syndata.DeviceInfoSyn;

/** Platform's own actions as the script calls them. */
public class PlatformActionsTest extends PlatformTestBase {

	@Test
	public void creationSendsTheGlobalConfigAndInitializeSucceeds() throws Exception {
		// actions.get(0) is the first call Platform made: the name InitializeConfig followed by
		// the global config entries.
		List<Object> config = Arrays.asList(actions.get(0));
		assertEquals("InitializeConfig", config.get(0));
		// After the name the entries come in threes, such as Agent, Number, 20, so the remaining
		// count divides by 3.
		assertEquals(0, (config.size() - 1) % 3);
		int agent = config.indexOf("Agent");
		assertEquals(Arrays.asList("Agent", "Number", "20"), config.subList(agent, agent + 3));
		assertTrue(config.contains("AppWillCheckExit"));
		assertEquals(Platform.State_Success, act("Initialize", "caid"));
		// A repeated Initialize must succeed as well.
		assertEquals(Platform.State_Success, act("Initialize", "caid"));
	}

	@Test
	public void initNpcImplReportsLoginsAsUidAndToken() throws Exception {
		platform.doAction("InitNpcImpl", null);
		idle();
		platform.doAction("Login", new Object[] { "appid", "7", "agent", "500", "channel", "1" });
		idle();
		// Login opens the SDK's LoginActivity for a result, and the reply is passed back through
		// the Result action with request code 1001.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		Intent reply = new Intent();
		// The token extra is a JSON array whose first object carries uid and token, and these come
		// back as the two result values.
		reply.putExtra("token", new JSONArray().put(new JSONObject().put("uid", "42").put("token", "t42")).toString());
		reply.putExtra("extra", "{}");
		reply.putExtra("user", new Object[] { false, "bob", "pw", "normal" });
		platform.doAction("Result", new Object[] { 1001, LoginActivity.LOGIN_SUCCESS_SOCKET, reply });
		assertEquals(Platform.State_Success, await());
		assertArrayEquals(new Object[] { "42", "t42" }, platform.getResult());
	}

	@Test
	public void roleEventsFinishAndReachTheSdk() throws Exception {
		// The SDK's event list is static, so it is emptied before counting.
		Adjust.events.clear();
		assertEquals(Platform.State_Success, act("CreateRole", "s1", "Server 1", "r1", "Hero", "1"));
		assertEquals(Platform.State_Success, act("Register", "s1", "Server 1", "r1", "Hero", "1"));
		assertEquals(Platform.State_Success, act("Level_up", "s1", "Server 1", "r1", "Hero", "2"));
		assertEquals(Platform.State_Success, act("submitGameInfo", "s1", "Server 1", "r1", "Hero", "2"));
		assertEquals(Platform.State_Success, act("submit", "s1", "Server 1", "r1", "Hero", "2"));
		// Of the five role actions, only one leaves an event in the SDK's list.
		assertEquals(1, Adjust.events.size());
	}

	@Test
	public void saveDBThenSelectDBGivesTheValuesBack() throws Exception {
		assertEquals(Platform.State_Success, act("saveDB", "hero", "lv", "12"));
		assertEquals(Platform.State_Success, act("selectDB", "hero"));
		assertArrayEquals(new Object[] { "hero", "lv", "12" }, platform.getResult());
		// A key that was never saved fails instead of giving an empty result.
		assertEquals(Platform.State_Fail, act("selectDB", "nobody"));
	}

	@Test
	public void aVerifiedOrderIsNoLongerUnverified() throws Exception {
		KeyValueDB db = KeyValueDB.getInstance(activity);
		db.useTable("payTable");
		// An unverified order is stored in payTable under one key that joins order id and product
		// with a comma. The action gives it back as two values.
		db.store("O1,gems", "1");
		assertEquals(Platform.State_Success, act("getUnVerifiedOrder"));
		assertArrayEquals(new Object[] { "O1", "gems" }, platform.getResult());
		assertEquals(Platform.State_Success, act("VerifiedOrder", "O1", "gems"));
		// After VerifiedOrder no unverified order is left, so the lookup fails.
		assertEquals(Platform.State_Fail, act("getUnVerifiedOrder"));
	}

	@Test
	public void payMessagesAreSavedReadAndDeleted() throws Exception {
		platform.doAction("savePayMessage", new Object[] { "O7", "paid 6" });
		idle();
		assertEquals(Platform.State_Success, act("readPayMesssage"));
		// A leading count of 1 comes before the order id and message. With nothing saved, only 0
		// comes back.
		assertArrayEquals(new Object[] { "1", "O7", "paid 6" }, platform.getResult());
		platform.doAction("deletePayMessage", null);
		act("readPayMesssage");
		assertArrayEquals(new Object[] { "0" }, platform.getResult());
	}

	@Test
	public void deviceActionsAnswerWithText() throws Exception {
		assertEquals(Platform.State_Success, act("DeviceInfo", "model"));
		// The model answer starts with the device model, and an unknown key fails.
		assertTrue(((String) platform.getResult()[0]).startsWith(Build.MODEL));
		assertEquals(Platform.State_Fail, act("DeviceInfo", "nothing"));
		assertEquals(Platform.State_Success, act("FreeDisk"));
		// FreeDisk's text must parse as an int, or the test throws.
		Integer.parseInt((String) platform.getResult()[0]);
		assertEquals(Platform.State_Success, act("MachineState"));
		assertEquals(2, platform.getResult().length);
		assertEquals(Platform.State_Success, act("Contacts"));
		platform.doAction("SetClipboardTxt", new Object[] { " copied " });
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard receives the text with its surrounding spaces trimmed.
		assertEquals("copied", cm.getText().toString());
	}

	@Test
	public void dataTrackingPostsTheEvent() throws Exception {
		platform.doAction("DataTracking", new Object[] { "login", "true", "step", "3" });
		JSONObject event = null;
		// The event is posted off the test thread, so /track is polled for up to 500 rounds of 10
		// ms for a body whose bizType is login.
		for (int i = 0; i < 500 && event == null; i++) {
			Thread.sleep(10);
			List<String> got = server.received.get("/track");
			for (int j = 0; got != null && j < got.size(); j++) {
				JSONObject e = new JSONObject(got.get(j));
				event = "login".equals(e.getString("bizType")) ? e : event;
			}
		}
		// From the arguments, step stays text and true becomes the boolean isEnd.
		assertEquals("3", event.getString("step"));
		assertTrue(event.getBoolean("isEnd"));
	}

	@Test
	public void enabledDataTrackSyncsTheDeviceAndGivesBackTheReply() throws Exception {
		// It is turned back off in finally, so later tests start with tracking disabled.
		platform.doAction("EnableDataTrack", new Object[] { "", "true" });
		try {
			act("Initialize", "caid9");
			// The device sync finishes on another thread after Initialize, so the test waits until
			// its reply data is non-empty.
			for (int i = 0; i < 500 && DeviceInfoSyn.getInstance().getData().length == 0; i++) {
				Thread.sleep(10);
			}
			assertEquals(Platform.State_Success, act("getDeviceInfoReceiveData"));
			List<Object> reply = Arrays.asList(platform.getResult());
			// The reply alternates keys and values, and the value after ret is 200.
			assertEquals("200", reply.get(reply.indexOf("ret") + 1));
			// The caid given to Initialize appears in the body posted to /devicesyn.
			assertTrue(server.received.get("/devicesyn").get(0).contains("caid9"));
		} finally {
			platform.doAction("EnableDataTrack", new Object[] { "", "false" });
		}
	}

	@Test
	public void extractPluginCopiesOnceThenRestartsTheGame() throws Exception {
		// Files go under ga2 in Robolectric's external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "ga2");
		assertEquals(Platform.State_Success, act("ExtractPlugin", "0"));
		assertTrue(new File(dir, "update/agent").exists());
		assertTrue(new File(dir, "fststartgame_1").exists());
		// A first extract that copies successfully ends with a RestartGame call back into the
		// game.
		assertEquals("RestartGame", actions.get(actions.size() - 1)[0]);
		int count = actions.size();
		act("ExtractPlugin", "0");
		// A second run adds no action, so the game is not restarted again.
		assertEquals(count, actions.size());
	}

	@Test
	public void extractPluginDoesNotRestartWhenTheCopyFails() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "ga2");
		dir.mkdirs();
		assertTrue(new File(dir, "update").createNewFile()); // a file where the folder goes: nothing can be copied
		int count = actions.size();
		assertEquals(Platform.State_Success, act("ExtractPlugin", "0"));
		// The action still reports success, but without a copy it sends no RestartGame.
		assertEquals(count, actions.size());
	}

	@Test
	public void exitAsksThenFinishes() throws Exception {
		platform.doAction("Exit", null);
		idle();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// Clicking confirm on the latest dialog is what finishes the activity.
		dialog.findViewById(com.ng4.g4lib.R.id.dialog_confirm).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lifecycleActionsReachTheSdkAndDestroyUnregisters() throws Exception {
		for (String a : new String[] { "Start", "Resume", "Pause", "Stop" }) {
			platform.doAction(a, null);
		}
		platform.doAction("Intent", new Object[] { new Intent() });
		platform.doAction("Result", new Object[] { 5, 0, null });
		// At least one receiver is registered on the application before Destroy, and none are left
		// after it.
		assertFalse(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		platform.doAction("Destroy", null);
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
