package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ng4.g4lib.R;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.ui.LoginActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Login through the SDK's screen, then the current user as the game reads it. */
public class PlatformLoginTest extends PlatformTestBase {

	@Test
	public void guestLoginGivesTheCurrentUserTokenAndExtra() throws Exception {
		act("Initialize", "caid");
		platform.doAction("Login", new Object[] { "appid", "7", "agent", "20", "channel", "2" });
		idle();
		Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, start).setup();
		LoginActivity login = c.get();
		login.findViewById(R.id.image_quick_jle_v3).performClick();
		for (int i = 0; i < 500 && !login.isFinishing(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(LoginActivity.LOGIN_SUCCESS_SOCKET, shadowOf(login).getResultCode());
		platform.doAction("Result", new Object[] { 1001, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent() });
		assertEquals(Platform.State_Success, await());
		String token = new JSONObject((String) platform.getResult()[0]).getString("token");

		assertEquals(Platform.State_Success, act("GetCurUser"));
		String devid = NPCSdkManager.getInstance().getDeviceid(activity);
		assertArrayEquals(new Object[] { "true", devid, "null", "isGuest" }, platform.getResult());
		assertEquals(Platform.State_Success, act("GetCurUserToken"));
		List<Object> t = Arrays.asList(platform.getResult());
		assertEquals(token, t.get(t.indexOf("token") + 1));
		assertTrue(server.accountsHave("guest:" + devid));
		assertEquals(Platform.State_Success, act("GetCurUserExtra"));
		assertArrayEquals(new Object[] { "type", "isGuest" }, platform.getResult());
	}
}
