/*
 * Wraps android.util.Log behind one static debug switch and, through logRecord, turns a crash or
 * exception record into a multi-line report at error level. logRecord parses the raw log text by
 * type and code, gathers device and app data from the Record, CrashUtil and GlobalValue, and
 * converts sizes to megabytes before printing.
 */
package npc.sdk.crasher;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import npc.sdk.crasher.db.Record;

public class LogUtil {
	
	
	/**
	 * Shared by every method here; it starts true, so logging is on until setDebug(false) is
	 * called.
	 */
	private static boolean debug_=true;
	
	public static void setDebug(boolean b) {
		debug_=b;
	}
	
	public static void Debug(String tag, String msg){
      if(debug_)
		  Log.d(tag,msg);
	}
	
	public static void Info(String tag, String msg){
	      if(debug_)
			  Log.i(tag,msg);
		}
	
	public static void Err(String tag, String msg){
	      if(debug_)
			  Log.e(tag,msg);
		
	}
	
	private static final String TAG="SdkInvoker";
	public static void Log(String msg){
		if(debug_)
		  Log.i(TAG,msg);
	}
	
	
	public static void logRecord(Context cxt,int code, int type,
			String rr, String log_, Record reporter) {

		// This switch and GlobalValue's c flag must both be set for anything to print; any
		// exception below, such as a parse failure, is swallowed and ends the report silently.
		if (!debug_) return;
		
		try {
			if (GlobalValue.getInstance().c) {
				String log = log_;
				String reason = "";
				String crashType = "";
				String uuid = "";
				// type 10: crashes (code 0 Java, 1 NDK); type 11: handled exceptions by source
				if (type == 10) {
					if (code == 0) {
						crashType = "Java crash";
						// Splits at the first newline: "NPE" followed by "at X" gives reason NPE
						// and a log that still starts with the newline. A log with no newline
						// makes substring throw, so nothing prints.
						int subi = log.indexOf("\n");
						reason = log.substring(0, subi);
						log = log.substring(subi, log.length());
					} else if (code == 1) {
						// Skips a fixed 15-character prefix, then takes the next line as the
						// title. srr starts after that newline, so dropping "Reason:".length()
						// (7) characters from "Reason: x" leaves " x".
						String reasonb = log.substring(15, log.length());
						int len = reasonb.indexOf("\n");
						String title = reasonb.substring(0, len);
						String srr = reasonb.substring(len + 1, reasonb.length());
						srr = srr.substring("Reason:".length(), srr.length());
						len = srr.indexOf("\n");
						reason = title + "\n" + srr.substring(0, len);
						String stacktrace = srr.substring(len, srr.length());
						log = stacktrace;
						// Read from the ReporterCrash preferences under uuidInfo with an empty
						// default, so the UUID line below is skipped when nothing is stored.
						uuid = GlobalValue.getInstance().context.getSharedPreferences("ReporterCrash", Context.MODE_PRIVATE).getString(
								"uuidInfo", "");
						crashType = "NDK crash";
					}
				} else if (type == 11) {
					reason = rr;
					// Codes other than 0, 3, 4 and 5 leave crashType empty; log stays the text
					// that was passed in.
					if (code == 0) {
						crashType = "user-handled exception";
					} else if (code == 3) {
						crashType = "Lua exception";
					} else if (code == 4) {
						crashType = "JavaScript exception";
					} else if (code == 5) {
						crashType = "C# exception";
					}
				}

				// deviceInfo and packagename both come from getAppInfo, so they print the same
				// value.
				String deviceInfo = reporter.getAppInfo();
				String deviceType = reporter.getTAG();
				String deviceOTversion = Build.VERSION.RELEASE;
				String applicationversion = reporter.b();
				String packagename = reporter.getAppInfo();
				String activity = CrashUtil.activityName(cxt);

				// Each size string is parsed as a long and divided by 1024 twice, truncating to
				// whole megabytes: 3221225472 becomes 3072. A non-numeric string throws and ends
				// the report.
				String partitionTotalSize = Long.parseLong(CrashUtil.ttldatasize())
						/ 1024 / 1024 + "";
				String partitionTotalFreeSize = Long.parseLong(CrashUtil.avldatasize())
						/ 1024 / 1024 + "";
				String sdcardTotalSize = Long.parseLong(CrashUtil.ttlstorage()) / 1024 / 1024
						+ "";
				String sdcardTotalFreeSize = Long.parseLong(CrashUtil.avlstorage()) / 1024
						/ 1024 + "";

				String cpu = CrashUtil.cpuStatu();
				// Scaled by 100 for a percentage, so 0.25 prints as 25.0.
				cpu = Float.parseFloat(cpu) * 100 + "";
				String mem = CrashUtil.menStatu();
				mem = Long.parseLong(mem) / 1024 / 1024 + "";

				Log.e(TAG, "****************************************\n");
				Log.e(TAG, "A "
						+ crashType
						+ " caught by TestinAgent, pkg=" + deviceInfo + " \n");
				Log.e(TAG, "----------------------------------------\n");
				Log.e(TAG, "reason: " + reason + " \n");
				Log.e(TAG, "----------------------------------------\n");
				Log.e(TAG, "stacktrace: \n" + log);
				Log.e(TAG, "----------------------------------------\n");
				Log.e(TAG, "deviceinfo: \n" + "\tDevice: " + deviceType + "\n"
						+ "\tOS: " + deviceOTversion + "\n" + "\tAppVersion: "
						+ applicationversion + "\n" + "\tPackageName: "
						+ packagename + "\n" + "\tActivity: " + activity + "\n"
						+ "\tTotal Disk Space: " + partitionTotalSize
						+ " MB ; Free Disk Space: " + partitionTotalFreeSize
						+ " MB \n" + "\tTotal SD Space: " + sdcardTotalSize
						+ " MB ; Free SD Space: " + sdcardTotalFreeSize + " MB \n"
						+ "\tCPU Usage: " + cpu + " % \n" + "\tMemory Usage: "
							+ mem + " MB\n" + "\tUserinfo: " + GlobalValue.getInstance().userinfo + " \n");
				// uuid is only filled on the type 10, code 1 path, so other reports never print
				// this line.
				if(!TextUtils.isEmpty(uuid)){
					Log.e(TAG,	"\tUUIDinfo: " + uuid + "\n");
				}
				Log.e(TAG, "****************************************\n");

			}
		} catch (Exception e) {
		}
	}
	
}
