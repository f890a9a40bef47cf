/*
 * Sends logcat output only while a static debug flag is set. For a stored Record it prints a
 * framed report with the reason, the stack trace and device details. The simple methods forward
 * straight to android.util.Log. logRecord also requires GlobalValue.get().c, then splits the raw
 * trace into reason and stack according to tag and source. It then reads device statistics from
 * CrashUtil. Any exception while building the report is swallowed, so a failed report prints
 * nothing after the point of failure and never reaches the caller.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import panda0.natalia.crasher.android.db.Record;

public class LogUtil {

	private static final String TAG = "SdkInvoker";
	/**
	 * Shared by every method here; it starts true, so output stays on until setDebug(false) is
	 * called.
	 */
	private static boolean debug_ = true;

	public static void setDebug(boolean b) {
		debug_ = b;
	}
	
	public static void Info(final String literalTag, final String message) {
		if (debug_)
			android.util.Log.i(literalTag, message);
	}

	public static void Debug(final String literalTag, final String message) {
		if (debug_)
			android.util.Log.d(literalTag, message);
	}

	public static void Err(final String literalTag, final String message) {
		if (debug_)
			android.util.Log.e(literalTag, message);
	}

	/**
	 * Uses the fixed TAG instead of a caller-supplied tag.
	 */
	public static void Log(final String message) {
		if (debug_)
			android.util.Log.i(TAG, message);
	}

	/**
	 * tag 10 takes the crash parsing of originalStackTrace, and source picks Java or native
	 * layout. tag 11 uses message as the reason and only names the kind. Any other tag leaves the
	 * reason empty and prints the whole trace unchanged.
	 */
	public static void logRecord(Context context, int source, int tag, String message,
			String originalStackTrace, Record rec) {
		if (!debug_)
			return;
		try {

			if (!GlobalValue.get().c)
				return;

			String kindStr = ""; // sub type of the original log
			String messageStr = "";
			String stacktraceStr = originalStackTrace;
			String uuidInfo = "";

			switch (tag) {
			case 10:
				switch (source) {
				case 0:
					kindStr = "Java crash";
					// The first line is the reason and the rest, starting at its newline, is the
					// stack, so "X: boom\n\tat A.b" gives reason "X: boom" and stack "\n\tat A.b".
					// With no newline, indexOf returns -1, substring throws, and the catch below
					// drops the report.
					int endpos = originalStackTrace.indexOf("\n");
					messageStr = originalStackTrace.substring(0, endpos);
					stacktraceStr = originalStackTrace.substring(endpos, originalStackTrace.length());
					break;
				case 1:

					kindStr = "NDK crash";
					// Relies on a fixed native layout. The first 15 characters are skipped and the
					// first line is the reason. Then its newline and 7 more characters ("Reason:") are
					// skipped and the next line is appended to the reason.
					messageStr = originalStackTrace
							.substring(15, originalStackTrace.length());
					// A trace shorter than the skipped prefixes or without the expected newlines
					// throws here, which silently ends the report.
					int endpos1 = messageStr.indexOf("\n");
					stacktraceStr = messageStr.substring(endpos1 + 1, messageStr.length());
					messageStr = messageStr.substring(0, endpos1);

					stacktraceStr = stacktraceStr.substring(7, stacktraceStr.length());
					int start = stacktraceStr.indexOf("\n");
					messageStr = messageStr + "\n" + stacktraceStr.substring(0, start);
					stacktraceStr = stacktraceStr.substring(start,
							stacktraceStr.length());

					// got ndk reported uuid
					Context ctx = GlobalValue.get().context;
					SharedPreferences sp = ctx.getSharedPreferences(
							"ReporterCrash", Context.MODE_PRIVATE);
					// Empty when nothing was stored, and then the UUID line below is left out.
					uuidInfo = sp.getString("uuidInfo", "");
					break;
				default:
					break;
				}

				break;
			case 11:

				switch (source) {
				case 0:
					kindStr = "user-handled exception";
					break;
				case 3:
					kindStr = "Lua exception";
					break;
				case 4:
					kindStr = "JavaScript exception";
					break;
				case 5:
					kindStr = "C# exception";
					break;
				default:
					break;
				}
				messageStr = message;
				break;
			default:
				break;
			}

			String original = rec.getTAG();
			String os = Build.VERSION.RELEASE;
			String appversion = rec.b();
			String pkgName = rec.d();
			String act = CrashUtil.activityName(context);
			// CrashUtil returns byte counts as strings, which are turned into whole megabytes by
			// integer division, e.g. 3221225472 becomes 3072. A non-numeric string throws and ends
			// the report.
			String ttlDataSpace = ""
					+ Long.parseLong(CrashUtil.ttldatasize()) / (1024 * 1024);
			String avlDataSpace = ""
					+ Long.parseLong(CrashUtil.avldatasize()) / (1024 * 1024);
			String ttlStorage = ""
					+ Long.parseLong(CrashUtil.ttlstorage()) / (1024 * 1024);
			String avlStorage = ""
					+ Long.parseLong(CrashUtil.avlstorage()) / (1024 * 1024);
			// Scales a fraction to a percentage, e.g. "0.25" becomes "25.0".
			String cpu = "" + Float.parseFloat(CrashUtil.cpuStatu()) * 100;
			String memory = ""
					+ Long.parseLong(CrashUtil.menStatu()) / (1024 * 1024);

			// Every report line goes through Log.e under TAG, whatever tag arguments were passed
			// to the simpler methods.
			Log.e(TAG, "****************************************\n");
			Log.e(TAG,
					"A " + kindStr + " caught by TestinAgent, pkg=" + pkgName
							+ " \n");
			Log.e(TAG, "----------------------------------------\n");
			Log.e(TAG, "reason: " + messageStr + " \n");
			Log.e(TAG, "----------------------------------------\n");
			Log.e(TAG, "stacktrace: \n" + stacktraceStr);
			Log.e(TAG, "----------------------------------------\n");
			Log.e(TAG,
					"deviceinfo: \n\t" + "Device: " + original + "\n" + "\t"
							+ "OS: " + os + "\n" + "\t" + "AppVersion: "
							+ appversion + "\n" + "\t" + "PackageName: "
							+ pkgName + "\n" + "\t" + "Activity: " + act + "\n"
							+ "\t" + "Total Disk Space: " + ttlDataSpace
							+ " MB ; Free Disk Space: " + avlDataSpace
							+ " MB \n\tTotal SD Space: " + ttlStorage
							+ " MB ; Free SD Space: " + avlStorage
							+ " MB \n\tCPU Usage: " + cpu + " % \n\t"
							+ "Memory Usage: " + memory
							+ " MB\n\t" + "Userinfo: "
							+ GlobalValue.get().userinfo + " \n");
			if (!TextUtils.isEmpty(uuidInfo))
				Log.e(TAG, "\tUUIDinfo: " + uuidInfo + "\n");
			Log.e(TAG, "****************************************\n");
		} catch (Exception e) {
		}
	}
}
