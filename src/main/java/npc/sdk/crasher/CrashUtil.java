/*
 * Gathers device figures for crash reports as strings: the activity class name, total and free
 * bytes of the data and external storage directories from StatFs, and Java heap use from Runtime.
 */
package npc.sdk.crasher;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Device figures for a crash report, as text (bytes, or a 0..1 fraction for the CPU).
 */
public class CrashUtil {

	public static String activityName(Context context) {
		// Only an Activity context yields a name; an application context yields "".
		return context instanceof Activity ? context.getClass().getName() : "";
	}

	public static String ttldatasize() {
		return "" + total(Environment.getDataDirectory().getPath());
	}

	public static String avldatasize() {
		return "" + free(Environment.getDataDirectory().getPath());
	}

	public static String ttlstorage() {
		return "" + total(Environment.getExternalStorageDirectory().getPath());
	}

	public static String avlstorage() {
		return "" + free(Environment.getExternalStorageDirectory().getPath());
	}

	/** The share of the heap limit in use. */
	public static String cpuStatu() {
		Runtime rt = Runtime.getRuntime();
		// Used heap divided by maxMemory, with the divisor at least 1 and the result capped at 1;
		// for example, 48 MB used of a 256 MB limit gives "0.1875".
		return "" + Math.min(1f, (float) (rt.totalMemory() - rt.freeMemory()) / Math.max(1, rt.maxMemory()));
	}

	public static String menStatu() {
		Runtime rt = Runtime.getRuntime();
		return "" + (rt.totalMemory() - rt.freeMemory());
	}


	private static long total(String path) {
		return size(path, false);
	}

	private static long free(String path) {
		return size(path, true);
	}

	private static long size(String path, boolean free) {
		try {
			StatFs s = new StatFs(path);
			// Block count times block size; for example, 1000 available blocks of 4096 bytes give
			// 4096000.
			return (free ? s.getAvailableBlocksLong() : s.getBlockCountLong()) * s.getBlockSizeLong();
		} catch (Exception e) {
			// A path that cannot be read reports 0 bytes instead of failing the report.
			return 0;
		}
	}
}
