/*
 * Reports the active network as a small int code, and reports whether an su binary exists at any
 * of a fixed list of paths.
 */
package panda0.natalia.crasher.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class HardwareState {
	public static final int NET_NONE = 0;
	public static final int NET_WIFI = 1;
	public static final int NET_MOBILE = 2;
	static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
			"/data/local/xbin/su", "/data/local/bin/su" };

	/** 0 no network, 1 wifi, 2 mobile or other. */
	public static int getNetwrokState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager, no active network, or a network that is not connected all
		// give NET_NONE.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NET_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
	}

	/** 1 when an su binary is present, else 0. */
	public static int getRootState(Context context) {
		// Stops at the first path that exists; the context argument is not used.
		for (String p : SU_PATHS) {
			if (new File(p).exists()) {
				return 1;
			}
		}
		return 0;
	}
}
