/*
 * Tests the floating button a finished login puts over the game, driving it the way a login result
 * reaches the platform. Each test first clears three static fields so the button is built again
 * for this test's activity. It then runs Initialize and feeds a login-success Result, and reads
 * the SettingFloat for the activity. The first test taps the icon to open the menu and releases it
 * near the right edge. It checks that the button snaps there, changes its icon after a wait, and
 * is dropped by bisTrue.remove(). The second test opens two web pages from the button and checks
 * that the button leaves while a page is open and returns when the page closes.
 */
package com.zenravio.sdk.floatset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.floatset.ui.FloatWebActivity;
import com.zenravio.sdk.ui.LoginActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import platform.PlatformTestBase;

/** The floating settings button a login shows. */
public class FloatButtonTest extends PlatformTestBase {

	private SettingFloat loginAndGetFloat() throws Exception {
		// forget the floats of earlier tests' activities
		for (Field f : new Field[] { SettingFloat.class.getDeclaredField("instance"),
				bisTrue.class.getDeclaredField("instance"), bisTrue.class.getDeclaredField("settingFloat") }) {
			// setAccessible is needed to write non-public fields, and the null receiver in set
			// works only because these fields are static.
			f.setAccessible(true);
			f.set(null, null);
		}
		// Initialize must run before the Result so the platform has its SDK state when the login
		// reply arrives.
		act("Initialize", "caid");
		Intent reply = new Intent();
		// One token object with uid 77 and name fl1 from the user array are the values the
		// user-centre URL in the second test is built from.
		reply.putExtra("token", new JSONArray().put(new JSONObject().put("uid", "77").put("token", "t77")).toString());
		reply.putExtra("extra", "{}");
		// The user array holds a flag, the name, the password and the login type, in the same
		// shape the login tests read back.
		reply.putExtra("user", new Object[] { false, "fl1", "pw", "normal" });
		// Request code 1001 and LOGIN_SUCCESS_SOCKET stand in for LoginActivity finishing with
		// this intent, so no login screen is opened.
		platform.doAction("Result", new Object[] { 1001, LoginActivity.LOGIN_SUCCESS_SOCKET, reply });
		// Running the main looper lets the posted work that shows the floating button happen
		// before getInstance is asked for it.
		idle();
		return SettingFloat.getInstance(activity);
	}

	private Intent nextPage() {
		// Each call takes the next started activity off the application's queue and returns null
		// when none is left.
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theButtonSnapsToTheNearerSideAndOpensTheMenu() throws Exception {
		SettingFloat f = loginAndGetFloat();
		assertTrue(f.Rlayout != null && f.Rlayout.isAttachedToWindow());
		ImageView icon = (ImageView) f.Rlayout.findViewById(R.id.huo_sdk_iv_float);
		View menu = f.Rlayout.findViewById(R.id.huo_sdk_item_lay);
		icon.performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		long t = SystemClock.uptimeMillis();
		// A release at x = width − 5 lies past the middle (with width 1080, 1075 > 540), so the
		// button snaps to the right and its window x becomes the full width.
		icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, width - 5, 100, 0));
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(width, ((WindowManager.LayoutParams) f.Rlayout.getLayoutParams()).x);
		// Advancing the paused clock by 3100 ms runs the delayed step that swaps the icon for the
		// right-side pull drawable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(R.drawable.npc_sdk_pull_right, shadowOf(icon.getDrawable()).getCreatedFromResId());
		bisTrue.remove();
		assertNull(f.Rlayout);
	}

	@Test
	public void userCentreAndRealNamePagesOpenInTheWebScreen() throws Exception {
		SettingFloat f = loginAndGetFloat();
		// Opening the user centre detaches the button, which is why Rlayout is null until the page
		// closes.
		f.Rlayout.findViewById(R.id.huo_sdk_float_item_user_lay).performClick();
		assertNull(f.Rlayout);
		Intent page = nextPage();
		assertEquals(FloatWebActivity.class.getName(), page.getComponent().getClassName());
		// The URL carries uid 77 from the token and the name fl1 from the user array.
		assertEquals(server.httpBase() + "/usercenter?uid=77&username=fl1", page.getStringExtra("url"));
		closePage(page);
		assertTrue(f.Rlayout.isAttachedToWindow());
		// showSMRZ takes the same path as the user centre, detaching the button and starting the
		// web screen, but at the identify page.
		bisTrue.showSMRZ();
		assertNull(f.Rlayout);
		page = nextPage();
		assertEquals(server.httpBase() + "/indentify", page.getStringExtra("url"));
		closePage(page);
		assertTrue(f.Rlayout.isAttachedToWindow());
	}

	/**
	 * Builds the started FloatWebActivity from its intent and taps its close button, then idles so
	 * the button's reattachment has run before the caller checks it.
	 */
	private void closePage(Intent page) {
		Robolectric.buildActivity(FloatWebActivity.class, page).setup().get()
				.findViewById(R.id.image_float_web_close).performClick();
		idle();
	}
}
