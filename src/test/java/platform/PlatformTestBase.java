package platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import npc.oversea.sdk.MyGooglePlayV2;
import platform.network.GlobalConfig;
import standin.StandInServer;

/**
 * A game activity with Platform created as Application creates it, talking to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTestBase {
	protected static StandInServer server;
	protected Activity activity;
	protected Platform platform;
	protected NPCSdkManager sdk;
	/** What Platform pushed to the game (putAction). */
	protected final List<Object[]> actions = new CopyOnWriteArrayList<Object[]>();

	@Before
	public void createPlatform() throws Exception {
		if (server == null) {
			File patch = new File(System.getProperty("java.io.tmpdir"), "standin-patch-" + System.nanoTime());
			patch.mkdirs();
			server = new StandInServer(patch).start(0, 0);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GlobalConfig.serverHost = "127.0.0.1";
		GlobalConfig.serverPort = server.socketPort();
		CAConstants.CA_HOST = server.httpBase();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fresh process's SDK: no user, and no listener of an earlier test's Platform.
		ReflectionHelpers.setStaticField(NPCSdkManager.class, "instance", null);
		sdk = NPCSdkManager.getInstance();
		platform = new Platform(activity, new Actionable() {
			public void putAction(Object[] param) {
				actions.add(param);
			}
		});
		idle();
		act("InitializeSocket", "127.0.0.1", "" + server.socketPort(), "7");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the action is no longer Doing (1), for up to 10 s. */
	protected int await() throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (platform.getState() != Platform.State_Doing) {
				return platform.getState();
			}
			Thread.sleep(10);
		}
		return platform.getState();
	}

	/**
	 * Runs the main looper until no pay delivery (MyGooglePlayV2's queue and its posts, which may post one
	 * purchase twice) has run for 100 ms, for up to 10 s.
	 */
	protected static void awaitDeliveries() throws InterruptedException {
		for (int i = 0, quiet = 0; i < 1000 && quiet < 10; i++) {
			idle();
			quiet++;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					quiet = frame.getClassName().startsWith(MyGooglePlayV2.class.getName()) ? 0 : quiet;
				}
			}
			Thread.sleep(10);
		}
	}

	/** The script's Login action: returns the login screen it opens. */
	protected LoginActivity openLogin() {
		platform.doAction("Login", new Object[] { "appid", "7", "agent", "20", "channel", "2" });
		idle();
		Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(LoginActivity.class, start).setup().get();
	}

	/** Waits for the login screen to close and hands its result to the game (the Result action). */
	protected void handBack(LoginActivity login) throws InterruptedException {
		for (int i = 0; i < 300 && !login.isFinishing(); i++) {
			idle();
			Thread.sleep(10);
		}
		platform.doAction("Result", new Object[] { 1001, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent() });
	}

	/** Login as the game does: the given view of the login screen is clicked. Returns the login screen. */
	protected LoginActivity loginThroughScreen(int viewId) throws InterruptedException {
		LoginActivity login = openLogin();
		login.findViewById(viewId).performClick();
		handBack(login);
		await();
		return login;
	}

	/** doAction as the script calls it, then waits for the state. */
	protected int act(String action, Object... args) throws InterruptedException {
		platform.doAction(action, args);
		return await();
	}
}
