/*
 * Logs in as a guest through the SDK's LoginActivity screen using the fixture's
 * loginThroughScreen, then reads the current user, token and extra as the game asks for them. The
 * second test checks that logout ends the session, removes the floating settings layout and
 * restarts the game exactly once.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ng4.g4lib.R;
import com.zenravio.sdk.floatset.SettingFloat;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.ui.LoginActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Login through the SDK's screen, then the current user as the game reads it. */
public class PlatformLoginTest extends PlatformTestBase {

	@Test
	public void guestLoginGivesTheCurrentUserTokenAndExtra() throws Exception {
		act("Initialize", "caid");
		// Clicking the quick-login image finishes the screen with LOGIN_SUCCESS_SOCKET. The
		// pending login then completes with a JSON result that holds the token.
		LoginActivity login = loginThroughScreen(R.id.image_quick_jle_v3);
		assertEquals(LoginActivity.LOGIN_SUCCESS_SOCKET, shadowOf(login).getResultCode());
		assertEquals(Platform.State_Success, await());
		String token = new JSONObject((String) platform.getResult()[0]).getString("token");

		assertEquals(Platform.State_Success, act("GetCurUser"));
		String devid = NPCSdkManager.getInstance().getDeviceid(activity);
		// The guest is reported with the device id in the second slot, the text null in the third
		// and isGuest as the type.
		assertArrayEquals(new Object[] { "true", devid, "null", "isGuest" }, platform.getResult());
		assertEquals(Platform.State_Success, act("GetCurUserToken"));
		List<Object> t = Arrays.asList(platform.getResult());
		// GetCurUserToken must return the same token the login produced.
		assertEquals(token, t.get(t.indexOf("token") + 1));
		// The test server's accounts must include this device id.
		assertTrue(server.accountsHave(devid));
		assertEquals(Platform.State_Success, act("GetCurUserExtra"));
		assertArrayEquals(new Object[] { "type", "isGuest" }, platform.getResult());
	}

	@Test
	public void logoutEndsTheSdkSessionAndRestartsTheGameOnce() throws Exception {
		act("Initialize", "caid");
		loginThroughScreen(R.id.image_quick_jle_v3);
		assertNotNull(SettingFloat.getInstance(activity).Rlayout);
		assertEquals(Platform.State_Success, act("Logout"));
		assertEquals(Platform.State_Fail, act("GetCurUser"));
		// Logout removes the floating layout that login created.
		assertNull(SettingFloat.getInstance(activity).Rlayout);
		int restarts = 0;
		// Counts over every recorded action in the test, so a second restart anywhere would fail
		// it.
		for (Object[] a : actions) {
			restarts += "RestartGame".equals(a[0]) ? 1 : 0;
		}
		assertEquals(1, restarts);
	}
}
