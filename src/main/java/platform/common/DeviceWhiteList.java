/*
 * Decides whether this device's model is on a list of low-end models, one name per line. A
 * "lowdev" file under the app's update folder on external storage takes precedence over the
 * bundled "lowdev" asset. The answer is kept in the static isLowDev, which this code only ever
 * sets to true.
 */
package platform.common;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class DeviceWhiteList {

	public static boolean isLowDev = false;

	public static boolean initDeviceList(Activity activity) {
		// The folder name comes from the string resource "app_name_en", giving <external
		// storage>/<that name>/update/lowdev.
		int resId = activity.getResources().getIdentifier("app_name_en",
				"string", activity.getPackageName());
		String pkgName = activity.getString(resId);
		String path = Environment.getExternalStorageDirectory() + "/" + pkgName
				+ "/";
		String updatePath = path + "update";

		Set<String> set;
		File f = new File(updatePath + "/lowdev");
		if (f.exists()) {
			set = readUpdateList(f);
		} else {
			set = readAssetsList(activity);
		}

		// The match is exact and case-sensitive against trimmed lines. A read failure yields an
		// empty set, which leaves the flag unchanged.
		if (set.contains(Build.MODEL)) {
			isLowDev = true;
		}
		return isLowDev;
	}

	private static Set<String> readAssetsList(Activity activity) {
		Set<String> set = new HashSet<String>();
		try {
			InputStream is = activity.getAssets().open("lowdev");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				set.add(line.trim());
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return set;
	}

	private static Set<String> readUpdateList(File f) {
		Set<String> set = new HashSet<String>();
		try {
			InputStream is = new FileInputStream(f);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				set.add(line.trim());
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return set;
	}
}
