/*
 * Declares the listener and handler interfaces for game events, login and payment results, and
 * starts the SDK services in init. Before init runs, _logger has empty methods, so event calls
 * have no effect. init then sets up Facebook, then Google Play billing with notifyUrl, loads its
 * stored record, and finally swaps in MyFacebook's logger.
 */
package npc.oversea.sdk;

import android.app.Activity;

/**
 * Starts the oversea services (Facebook, Google Play billing with its pending deliveries) and
 * gives the event logger.
 */
public class MyApi {
	/**
	 * Placeholder whose methods do nothing; init replaces it with MyFacebook.Logger().
	 */
	public static EventListener _logger = new EventListener() {
		public void onLevelUp(int level) {
		}

		public void onRegisterComplete(String method) {
		}

		public void onPurchased(float amount) {
		}

		public void onLogin() {
		}

		public void onStartApp() {
		}

		public void onCreateRole() {
		}
	};

	public interface EventListener {
		void onLevelUp(int level);

		void onRegisterComplete(String method);

		void onPurchased(float amount);

		void onLogin();

		void onStartApp();

		void onCreateRole();
	}

	public interface LoginHandler {
		void succeed(Object[] uidAndToken);

		void failed(int code, String msg);
	}

	public interface PayResultHandler {
		void suceed(String msg);

		void error(String msg);
	}

	public static void init(Activity activity) {
		MyFacebook.init(activity, false);
		MyGooglePlayV2.init(activity, MyGooglePlayV2.notifyUrl);
		// Called only after MyGooglePlayV2.init, on the platform_ref_ object.
		MyGooglePlayV2.platform_ref_.loadRecord();
		_logger = MyFacebook.Logger();
	}
}
