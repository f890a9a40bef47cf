package npc.sdk.crasher.conf;

import android.content.Context;

/**
 * Limits of the crash store.
 */
public class ParamPref {
	/** Most handled exceptions (sum of their counts) kept. */
	public static int MAX_EXCEPTIONS = 50;
	/** Most crashes kept, and most upload tries of a record. */
	public static int MAX_CRASHES = 10;

	public static int e(Context context) {
		return MAX_EXCEPTIONS;
	}

	public static int maxCrashAnnalNum(Context context) {
		return MAX_CRASHES;
	}
}
