/*
 * Gathers device and app details as strings through static methods: MAC, Android ID, build data,
 * screen size, browser user agent and package version. It also checks an app-op mode and probes
 * for an executable su binary. The MAC and WebView user agent are kept in static fields after
 * their first lookup, so later calls skip the system service or WebView creation. Lookups that
 * fail fall back to a fixed value ("-1", "" or -1) instead of throwing. Methods taking an Activity
 * rely on it for context-bound services, so they need a live Activity.
 */
package com.zenravio.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceInfo {
	public final static String TAG = "SdkInvoker";

	/**
	 * Only a non-null result is cached, so a null MAC causes a fresh WifiManager lookup on the
	 * next call; "wifi" is the Context.WIFI_SERVICE name.
	 */
	public static String getMac(Activity activity) {
		if (mac != null) {
			return mac;
		} else {
			mac = ((WifiManager) activity.getApplicationContext().getSystemService("wifi")).getConnectionInfo().getMacAddress();
			return mac;
		}
	}

	public static String getImei(Activity activity) {
		String device_id = "";
		return device_id;
	}

	private static String imei;
	private static String androidId;
	private static String mac;

	public static String getAndroidId(Activity activity) {
		if (androidId != null) {
			return androidId;
		} else {
			return Settings.Secure.getString(activity.getContentResolver(), "android_id");
		}
	}

	public static String getPhoneProductionTime() {
		String time = "-1";
		try {
			// SystemProperties is not in the public SDK, so it is reached by reflection; any
			// failure, including a missing class or method, leaves the "-1" default.
			Class clazz = Class.forName("android.os.SystemProperties");
			Method get = clazz.getDeclaredMethod("get", String.class);
			time = (String) get.invoke((Object) null, "ro.build.date.utc");
		} catch (Exception e) {
			// not available on this device, keep "-1"
		}

		return time;
	}

	public static String getPackageName(Activity activity) {
		return activity.getPackageName();
	}

	public static String getPackageVersionName(Activity activity) {
		PackageManager pManager = activity.getPackageManager();

		try {
			// Returns "" if the package manager cannot resolve the app's own package name.
			PackageInfo info = pManager.getPackageInfo(activity.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getPhoneType(Activity activity) {
		// Example result for a device on API 29, Android 10: "brand||model||29||10".
		return "" + Build.BRAND + "||" + Build.MODEL + "||" + Build.VERSION.SDK_INT + "||" + Build.VERSION.RELEASE;
	}

	public static String getPhoneNet(Activity activity) {
		return null;
	}

	public static String getPhoneResolution(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(dm);
		// Formatted as width then height from the default display, e.g. "1080*1920".
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getDecieName() {
		return Build.BRAND;
	}

	public static int checkOp(Context context, int op) {
		// On API 19 and above, calls AppOpsManager.checkOp by reflection with the op code,
		// Binder.getCallingUid() and this package. It returns the reported mode, or -1 below API
		// 19 or when any reflection step throws. Outside an incoming binder call, the calling uid
		// is the app's own uid.
		if (Build.VERSION.SDK_INT >= 19) {
			Object manager = context.getSystemService("appops");
			Class managerClass = manager.getClass();

			try {
				Method checkOpMethod = managerClass.getDeclaredMethod("checkOp", new Class[] {Integer.TYPE, Integer.TYPE, String.class});
				int invoke = ((Integer) checkOpMethod.invoke(manager, new Object[] {op, Integer.valueOf(Binder.getCallingUid()), context.getPackageName()})).intValue();
				return invoke;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		return -1;
	}

	public static boolean isRoot() {
		// The /system/xbin/su path is tried only when /system/bin/su is missing or not executable;
		// either path passing both checks gives true.
		return new File("/system/bin/su").exists() && isExecutable("/system/bin/su") ? true : new File("/system/xbin/su").exists() && isExecutable("/system/xbin/su");
	}

	/**
	 * Public and mutable, so a caller can preset it and skip creating a WebView.
	 */
	public static String BrowserUA;

	public static String getBrowserUserAgent(Activity activity) {
		if (BrowserUA != null) {
			return BrowserUA;
		} else {
			// Creating a WebView is costly, so it happens at most once while the cache holds a
			// value.
			WebView view = new WebView(activity);
			view.layout(0, 0, 0, 0);
			WebSettings settings = view.getSettings();
			BrowserUA = settings.getUserAgentString();
			return BrowserUA;
		}
	}

	// Reads the owner execute flag ('x' or setuid 's') from the "ls -l" output
	private static boolean isExecutable(String filePath) {
		Process p = null;

		boolean result;
		try {
			// Example: "ls -l" prints "-rwsr-xr-x ...", where index 3 is the owner execute slot
			// ('s' here), giving true; no output or a line shorter than 4 chars gives false.
			p = Runtime.getRuntime().exec("ls -l " + filePath);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = reader.readLine();
			if (str != null && str.length() >= 4) {
				char flag = str.charAt(3);
				if (flag != 's' && flag != 'x') {
					return false;
				}

				return true;
			}

			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs after every return in the try, so the ls process is destroyed whether parsing
			// succeeded or threw.
			if (p != null) {
				p.destroy();
			}

		}

		return result;
	}
}
